/*
 * Shows an audio playlist in a list and drives its playback through a bound AudioService, using
 * direct calls and start intents to control it. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded, expanded and saved in the background by
 * Audio472234_PlaylistManager. That manager hands each result back through a static slot and a
 * local broadcast handled by PlaylistManagerReceiver. onStart binds the service and registers
 * three local receivers, and onStop saves, unbinds and unregisters, so binding and receivers exist
 * only between those two calls. Shuffle and repeat modes persist in a shared preferences file and
 * are applied to both the local and the service playlist. Context menu actions fetch track details
 * into a dialog, set tones after permission steps, share text and manage cached downloads.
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
 * Activity that lists the tracks of an audio playlist and controls their playback.
 */
public class Audio472234 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean AcraEnabled = true;

	/**
	 * One checker is shared by every instance of this activity; isParentReachable passes it this
	 * activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Obtained in onCreate and used for every receiver registration, so the receivers only see
	 * broadcasts sent inside this process through LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds the controls, restores dialog and refresh state from a saved bundle, then chooses the
	 * playlist source: resource arrays at once, a cached file through the playlist manager, or
	 * nothing when the manager is already busy and its broadcast will deliver the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio472234_activity_title);

		// Initialize the music controls and retrieve references to shortcut UI
		ViewStub stubShortcuts = findViewById(R.id.music_controls);
		if (stubShortcuts != null)
		{
			// NO_ID as the inflated id leaves the inflated root with the id its own layout gives
			// it, instead of overriding it with the stub's id.
			stubShortcuts.setLayoutResource(R.layout.music_controls);
			stubShortcuts.setInflatedId(View.NO_ID);
			if (stubShortcuts.inflate() == null)
				stubShortcuts.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields because updatePlayPauseButtons later swaps their
		// visibility; the other buttons only need this activity as their click listener.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton btn = findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);

		// recyclerView is used without a null check here and in several handlers, so the
		// audio_main layout must contain R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Ensure accentColor has valid value.
		if (accentColor == -1)
			accentColor = PlayerTheme.resolveAccentColor(this);

		// Records whether a details fetch was pending when the state was saved; together with
		// showingTrackInfo it decides the maximum cache age passed to loadPlaylist below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Get track info dialog state
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			// lastHtml is the value hasNewHtml compares a stream URI against before deciding to
			// fetch SHOUTcast data again.
			lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

			// A restored pendingItem means the progress dialog was up; its onPrepareDialog run
			// will start a new fetch for this item.
			pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			gettingTrackInfo = (pendingItem != null);

			trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			// Defaults to 0 because onSaveInstanceState writes the scroll key only while the info
			// dialog is showing.
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Going through setTrackTitle also refills statusText, so the title shown before
			// recreation survives until the service reports anything new.
			if (statusText != null)
				setTrackTitle(statusText);

			// Get whether playlist expansion/refresh is still needed
			progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
			// Restoring these flags lets onCreateOptionsMenu keep the refresh item and restart its
			// animation after a rotation.
			refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		// Get the intent that started the activity
		Intent intent = getIntent();
		// Extras are read only on a fresh start; on recreation autoPlayTrack keeps its field
		// default of -1, so the auto-play request is not repeated.
		if (intent != null && savedInstanceState == null)
		{
			// Check whether we should auto start a specific track.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared so that neither refreshPlaylistView nor onServiceConnected starts the first
		// track on its own.
		playOnConnect = false;

		// When the manager is not already loading or expanding, this activity picks the source
		// itself; otherwise it only waits for the manager's broadcast.
		boolean loadFromResources = !Audio472234_PlaylistManager.isLoadingOrExpanding(this);
		if (loadFromResources)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio472234_track_types, R.array.Audio472234_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Load cached playlist.
				boolean dialogVisible = (showingTrackInfo || gettingTrackInfo);
				// Example: with no dialog on screen a cached playlist up to
				// DateUtils.DAY_IN_MILLIS (86,400,000 ms) old is requested; while the info dialog
				// is showing or being fetched, maxAge 0 is passed instead.
				loadPlaylist(dialogVisible ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four parallel resource
				// arrays, carry the persisted shuffle and repeat modes, and use this class's fully
				// qualified name as id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio472234/playlist_901942_532887_472234";

				builder = builder.fromResources
				(
					this,
					R.array.Audio472234_track_files,
					R.array.Audio472234_track_titles,
					R.array.Audio472234_track_descriptions,
					R.array.Audio472234_track_types
				);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();

				// Sets up the adapter and the saved scroll position; no auto-play happens here
				// when the service is not bound yet, onServiceConnected handles it then.
				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability; a recreation keeps the flags restored
			// from the bundle above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio472234_track_types, R.array.Audio472234_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Sets progressPending so the refresh item starts animating once onCreateOptionsMenu
			// finds it.
			if (Audio472234_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Keep the volume control type consistent across all activities.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get display rotation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// displayRotation keeps its -1 default when the window manager reports no default display.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyThemeColors to take icon colors from the toolbar theme rather than from a
		// swatch color.
		applyThemeColors(-1);
	}

	/**
	 * Called from the SHOUTcast listener or the asset error path with the item and its stream
	 * info, which may be null or empty; it clears fetch state at once and then, on the UI thread,
	 * swaps the progress dialog for the track info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Clearing infoTask first means listeners that test infoTask see null afterwards, so a
		// late result from the same task is not taken as fresh data.
		infoTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post
			(
				new Runnable()
				{
					public void run()
					{
						removeDialog(DLG_GETTING_TRACK_INFO);

						String shoutcast = "";
						// empty() is compared with ==, so only the object it returns counts as no
						// data; a null info is treated the same way.
						if (info != null && info != ShoutcastInfo.empty())
						{
							String newLine = System.getProperty("line.separator");

							// The station name goes under the item title, separated by two
							// platform line separators; with an empty name only the title is
							// shown.
							if (info.getName().length() > 0)
								trackTitle = item.title + newLine + newLine + info.getName();
							else
								trackTitle = item.title;

							// Builds five lines: online or offline (any nonzero status counts as
							// online), current and unique listeners, peak listeners, maximum
							// listeners and bitrate.
							shoutcast =
								getString
								(
									info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
								)
								+
								newLine +
								getString
								(
									R.string.metadata_current_listeners,
									info.currentListeners,
									info.uniqueListeners
								) +
								newLine +
								getString
								(
									R.string.metadata_peak_listeners,
									info.peakListeners
								) +
								newLine +
								getString
								(
									R.string.metadata_max_listeners,
									info.maxListeners
								) +
								newLine +
								getString
								(
									R.string.metadata_bitrate,
									info.bitrate
								);
						}
						else
						{
							trackTitle = item.title;
						}

						trackShoutcast = shoutcast;
						// Artist, album and year are blanked, which makes onPrepareDialog hide
						// those three sections for streams.
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription =	item.description;
						// A new dialog always opens scrolled to the top; only a recreation
						// restores a saved offset.
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						// showDialog creates the dialog through onCreateDialog on first use and
						// fills it through onPrepareDialog on every show.
						showDialog(DLG_TRACK_INFO);

						String url = item.uri;
						hasNewHtml(url);
					}
				}
			);
		}
	}

	/**
	 * Formats share text as title, an optional parenthesised list of album, artist and year, and
	 * the URI when the item is shareable, all wrapped in R.string.listening_to. Example: title
	 * "Song", empty album, artist "A", year "1999" gives "Song (A, 1999)", followed by a space and
	 * item.uri if shareable. Without a title only the URI is used; a null item inserts an empty
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String s = item.title;
			if (s != null && s.length() > 0)
			{
				s = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				if (album != null && album.length() > 0)
					hasAlbum = true;

				if (artist != null && artist.length() > 0)
					hasArtist = true;

				if (year != null && year.length() > 0)
					hasYear = true;

				// Parentheses are added only when at least one of the three parts is non-empty,
				// and parts are joined with ", " in the fixed order album, artist, year.
				if (hasAlbum || hasArtist || hasYear)
				{
					s += " (";
					if (hasAlbum)
					{
						s += album;
						if (hasArtist)
							s += ", " + artist;
						if (hasYear)
							s += ", " + year;
					}
					else
					if (hasArtist)
					{
						s += artist;
						if (hasYear)
							s += ", " + year;
					}
					else
					if (hasYear)
					{
						s += year;
					}

					s += ")";
				}

				String url = item.uri;
				// The space separator is added only when text already precedes the URI.
				if (item.isShareable())
				{
					if (s.length() > 0)
						s += " ";
					s += url;
				}

				nowPlaying = s;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					nowPlaying = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * True only while bound, with a local playlist, and when the service's playlist matches it by
	 * isSamePlaylist; buttons, the seek bar and the service receiver use it to ignore playback
	 * that belongs to another playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (audioService != null && playlist != null)
			return playlist.isSamePlaylist(audioService.getPlaylist());
		return false;
	}

	/**
	 * Play always hands the local playlist to the service, whereas prev and next go through the
	 * service only when it is already playing this playlist; otherwise they move the local current
	 * index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int viewId = view.getId();

		if (viewId == R.id.play)
		{
			// If service is not bound yet, this click does nothing. Button seems disabled then.
			if (audioService != null)
			{
				// Unconditionally set audio service's playlist and start index
				audioService.setPlaylist(playlist);
				// Reset to 0 whenever a playlist is handed over, as in every other place that
				// calls setPlaylist.
				audioService.startIndex = 0;

				// Determine which track to start with
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

				// Start playing current track
				Intent ai = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index comes from the local playlist's current index, so a track chosen with
				// prev or next while nothing played is the one that starts.
				ai.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				ai.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(ai);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent ai = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(ai);
			}
		}
		else
		if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent ai = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(ai);
			}
		}
		else
		if (viewId == R.id.prev)
		{
			// Goes through the service only when it is playing this playlist, since its previous
			// action acts on the service's own list.
			if (isPlayingCurrentPlaylist())
			{
				Intent ai = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(ai);
			}
			else
			if (playlist != null)
			{
				// Only the local index moves; the service hears nothing until play is pressed.
				playlist.previous();

				// Notify adapter of current index change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent ai = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(ai);
			}
			else
			if (playlist != null)
			{
				// MANUAL is the advance kind passed when the user steps forward, as opposed to the
				// end of a track.
				playlist.advance(Playlist.TrackAdvance.MANUAL);

				// Notify adapter of current index change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else
		if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting a message at each
			// step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}
	}

	/**
	 * Binding and receiver registration happen here and are undone in onStop, so they are active
	 * only while the activity is visible.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Determine which player session we want to bind to
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService if not bound already
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding marks a bind in flight, so another onStart before onServiceConnected
			// does not bind twice; onStop unbinds when either flag is set.
			serviceBinding = true;

			// Kick off the service.
			Intent startIntent = new Intent("com.dev.app.amal.mahire.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the binding result
			// arrives in playerConnection.onServiceConnected.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create receiver that handles notifications from audio service.
		if (audioReceiver == null)
		{
			// Covers the five audio service broadcasts that AudioServiceReceiver handles.
			IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Create receiver that handles notifications from set ringtone service.
		if (ringtoneReceiver == null)
		{
			// Covers the result and error broadcasts of SetRingtoneService started by
			// setRingtoneFromItem.
			IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.amal.mahire.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Create receiver that handles notifications from playlist manager.
		if (playlistReceiver == null)
		{
			// Covers loaded, not loaded, saved, expanded and error broadcasts from the playlist
			// manager, handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.Audio472234.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.amal.mahire.Audio472234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.amal.mahire.Audio472234.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.amal.mahire.Audio472234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.amal.mahire.Audio472234.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Bring the playback UI up to date.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync task, unbinds the service, unregisters
	 * the three receivers and drops cached views, reversing what onStart set up.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save an expandable playlist unless the playlist manager is already saving or expanding it.
		if (playlistExpandable)
		{
			if (!Audio472234_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// A running sync task is cancelled with interruption allowed; its loop checks isCancelled
		// on every item.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service.
		if (serviceBound || serviceBinding)
		{
			// Unbinding while serviceBinding is still true works because bindService already
			// registered the connection; both flags are reset so the next onStart binds again.
			// audioService itself stays set.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the receiver that handles notifications from audio service.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister the receiver that handles notifications from set ringtone service.
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the receiver that handles notifications from playlist manager.
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these makes later code find them again; a null trackTitleView also makes
		// updatePlaybackUi pull the title from the service.
		trackTitleView = null;
		seekBar = null;

		// If there's any refresh action item, make sure to stop the progress animation.
		stopRefreshAnimation();
	}

	/**
	 * primaryColor -1 means no swatch color, leaving the controls background as it was;
	 * accentColor goes to applyThemeColors, where -1 again means use theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout shortcutLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (shortcutLayout != null)
				shortcutLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(accentColor);
	}

	/**
	 * Request codes equal the tone type constants 1, 2 and 3 because applyToneWithPermission
	 * passes the type as request code; a grant then applies that tone to the remembered item.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CODE_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case CODE_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case CODE_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared after any result, granted or denied, including codes
		// handled by the superclass.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Handles the return from the system write-settings screen: if the grant is now held, the
	 * stored tone request continues to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == CODE_REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				// Both values must still be set, since cancelling the confirm dialog resets them
				// to -1.
				if (pendingPermissionType != -1 && pendingPermissionItem != -1)
					applyToneWithPermission(pendingPermissionType, pendingPermissionItem);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list scroll position and playback indices every time the activity leaves the
		// foreground.
		savePlaylistState();

		configRetained = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Only expandable playlists are refreshed on restart: status EXPANDED triggers a new
	 * expansion, SAVED a reload accepting a cache up to a day old, and any other status leaves the
	 * list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If the playlist can be expanded, expand or reload it depending on its status.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio472234_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				// Expand the playlist.
				expandPlaylist();
			else
			if (status == PlaylistStatus.SAVED)
				// Load the playlist. (Will expand when necessary.)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set just before a configuration change; onPause clears it again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	/**
	 * Writes every key that onCreate reads back; the scroll offset is taken from the live dialog
	 * view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Remember track info dialog state
		if (pendingItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);

		outState.putString(STATE_LAST_BAD7_HTML, lastHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);

		// Remember if playlist expansion/refresh is still needed
		outState.putBoolean(STATE_START_PROGRESS, progressPending);
		outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the info task with interruption allowed stops a fetch whose callbacks would
		// otherwise post dialog work after the activity is gone.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		// Dropping the service reference here matches the unbind already done in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Fills the info dialog from the track fields on every show, and for the progress dialog
	 * starts the fetch that will later replace it.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DLG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				View sectionHeadingView;
				View sectionDividerView;

				// Format and assign title
				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

				// Format and assign artist
				sectionHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				sectionDividerView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown or hidden together, depending
				// on whether its field is non-empty; the same rule repeats for album, year,
				// SHOUTcast and description.
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (sectionHeadingView != null)
						sectionHeadingView.setVisibility(View.VISIBLE);
					if (sectionDividerView != null)
						sectionDividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionHeadingView != null)
						sectionHeadingView.setVisibility(View.GONE);
					if (sectionDividerView != null)
						sectionDividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Format and assign album
				sectionHeadingView = trackInfoView.findViewById(R.id.album_heading);
				sectionDividerView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (sectionHeadingView != null)
						sectionHeadingView.setVisibility(View.VISIBLE);
					if (sectionDividerView != null)
						sectionDividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionHeadingView != null)
						sectionHeadingView.setVisibility(View.GONE);
					if (sectionDividerView != null)
						sectionDividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Format and assign year
				sectionHeadingView = trackInfoView.findViewById(R.id.year_heading);
				sectionDividerView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (sectionHeadingView != null)
						sectionHeadingView.setVisibility(View.VISIBLE);
					if (sectionDividerView != null)
						sectionDividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionHeadingView != null)
						sectionHeadingView.setVisibility(View.GONE);
					if (sectionDividerView != null)
						sectionDividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Format and assign SHOUTcast info (if any)
				sectionHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				sectionDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (sectionHeadingView != null)
						sectionHeadingView.setVisibility(View.VISIBLE);
					if (sectionDividerView != null)
						sectionDividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (sectionHeadingView != null)
						sectionHeadingView.setVisibility(View.GONE);
					if (sectionDividerView != null)
						sectionDividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Assign description
				sectionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				sectionDividerView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (sectionHeadingView != null)
						sectionHeadingView.setVisibility(View.VISIBLE);
					if (sectionDividerView != null)
						sectionDividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the remembered scroll position of the track info.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling at once would be clamped against the old content
							// height.
							scrollView.post
							(
								new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (sectionHeadingView != null)
						sectionHeadingView.setVisibility(View.GONE);
					if (sectionDividerView != null)
						sectionDividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else
		if (dialogId == DLG_GETTING_TRACK_INFO)
		{
			// Are we supposed to get track info?
			final AudioItem item = pendingItem;
			// With no pending item there is nothing to fetch, and only the progress dialog is
			// removed at the end.
			if (item != null)
			{
				// Live streams get SHOUTcast server data instead of tag metadata read from the
				// file.
				if (item.type.isLiveStream())
				{
					String url = item.uri;
					// A stream whose URI is null or equals lastHtml skips the fetch and shows the
					// dialog with empty SHOUTcast info.
					if (hasNewHtml(url))
					{
						pendingItem = item;

						// Show the SHOUTcast info once it has been fetched.
						MetadataFetchTask.DialogListener shoutcastListener = new MetadataFetchTask.DialogListener()
						{
							@Override
							public void onResult(ShoutcastInfo result)
							{
								// A result arriving after the fetch was cancelled or replaced
								// (infoTask null) is shown as if the stream had no SHOUTcast data.
								ShoutcastInfo info = (infoTask != null ? result : null);
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(shoutcastListener);
						infoTask = task;
						// The task field is set before execute so a cancel of the progress dialog
						// can reach it right away.
						task.execute(new String[]{url});

						return;
					}

					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				// Files and URLs use DetailsCallback with tag metadata; pendingItem stays set
				// until the result arrives.
				pendingItem = item;

				// Create listener for successful metadata retrieval
				DetailsCallback successListener = new DetailsCallback()
				{
					@Override
					public void onTrackInfo(final TrackInfo result)
					{
						// Allow another task to finish UI work first.
						Runnable runnable = new Runnable()
						{
							public void run()
							{
								TrackInfo metadata = null;

								// Do we have any task results?
								if (infoTask != null)
								{
									// Results count only if the task is still current; infoTask is
									// then cleared, so a later call for the same task falls back
									// to the item's own fields.
									metadata = result;
									infoTask = null;
								}

								// Each field falls back to the item's own value when metadata
								// lacks it, and the description always comes from the item.
								// Example: metadata with title "X" and null album gives title "X"
								// with item.album.
								String trackTitle = (metadata != null ? metadata.title : null);
								String trackAlbum = (metadata != null ? metadata.album : null);
								String trackArtist = (metadata != null ? metadata.artist : null);
								String trackYear = (metadata != null ? metadata.year : null);
								String trackDescription = null;

								if (trackTitle == null)
									trackTitle = item.title;
								if (trackAlbum == null)
									trackAlbum = item.album;
								if (trackArtist == null)
									trackArtist = item.artist;
								if (trackYear == null)
									trackYear = item.year;
								if (trackDescription == null)
									trackDescription = item.description;

								Audio472234.this.trackTitle = trackTitle;
								Audio472234.this.trackAlbum = trackAlbum;
								Audio472234.this.trackArtist = trackArtist;
								Audio472234.this.trackYear = trackYear;
								Audio472234.this.trackDescription = trackDescription;
								// An empty SHOUTcast string hides that section for non-stream
								// tracks.
								Audio472234.this.trackShoutcast = "";

								removeDialog(DLG_GETTING_TRACK_INFO);

								showingTrackInfo = true;
								showDialog(DLG_TRACK_INFO);
							}
						};

						// Show UI only when it is still ready.
						if (uiHandler != null)
							uiHandler.post(runnable);
					}
				};

				// Asset paths are relative to the playlist folder when it is set. Example: folder
				// "a" and uri "b.mp3" open "a/b.mp3".
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(successListener);
					infoTask = task;
					try
					{
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							path = folder + "/" + path;
						// openFd needs the asset stored uncompressed in the APK; any IOException
						// falls back to showing the item's own data.
						AssetFileDescriptor afd = getAssets().openFd(path);
						task.execute(new AssetFileDescriptor[]{afd});
						return;
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						infoTask = null;
						pendingItem = null;

						// Fall back to the info the playlist item itself carries.
						if (uiHandler != null)
						{
							uiHandler.post
							(
								new Runnable()
								{
									public void run()
									{
										// A null info gives the item title only, with artist,
										// album, year and SHOUTcast hidden.
										showTrackInfo(item, null);
									}
								}
							);
						}
						return;
					}
				}

				// Anything that is neither a stream nor an asset is read from its URI.
				UrlInfoTask task = new UrlInfoTask(successListener);
				infoTask = task;
				task.execute(new String[]{item.uri});

				return;
			}

			// Posted rather than removed at once, because this runs inside onPrepareDialog of the
			// very dialog being removed.
			if (uiHandler != null)
			{
				uiHandler.post
				(
					new Runnable()
					{
						public void run()
						{
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				);
			}
		}
	}

	/**
	 * Creates each dialog once per activity; onPrepareDialog fills it on every show, and
	 * removeDialog discards the progress dialog after each fetch so the next show builds a new
	 * one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			case DLG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						// Cancelling the progress dialog stops the running fetch and clears its
						// pending item, so no info dialog follows.
						public void onCancel(DialogInterface dialog)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(Audio472234.DLG_GETTING_TRACK_INFO);
							}
						}
					}
				);

				return progressDialog;

			case DLG_TRACK_INFO:
				// Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
				// reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return
					new android.support.v7.app.AlertDialog.Builder(this)
					.setIcon(R.mipmap.ic_launcher)
					.setView(trackInfoView)
					.setPositiveButton
					(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Dismissal by OK or by back clears showingTrackInfo, which both
								// onPrepareDialog and onSaveInstanceState require before touching
								// the view.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();

			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Group ids name the action and item ids carry the long-pressed row's playlist index, so
	 * onContextItemSelected recovers both from the chosen MenuItem.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// Show track info menu
				menu.add(AD_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report telephony.
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(AD_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(AD_SET_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(AD_SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(AD_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id, using the item id as the playlist index; most cases return true
	 * directly, while cases 14 and 15 and the queued download of case 11 break out to the shared
	 * return true below the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Figure out which menu item has been selected
		int itemId = item.getItemId();
		if (itemId != -1) // i.e., not a submenu
		{
			// Determine the action to execute
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case AD_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// Setting pendingItem before showDialog lets onPrepareDialog of the
							// progress dialog start the fetch for this item.
							pendingItem = audioItem;
							showDialog(DLG_GETTING_TRACK_INFO);
						}
					}
					return true;
				}

				case AD_SET_RINGTONE:
				{
					if (ringtoneMenuEnabled)
					{
						// Tone requests pass two permission steps: the system write-settings grant
						// on Android M and later, then the storage runtime permission inside
						// applyToneWithPermission.
						if (canWriteSettings())
							applyToneWithPermission(DLG_RINGTONE_TONE, itemId);
						else
							requestWriteSettingsPermission(DLG_RINGTONE_TONE, itemId);
					}
					return true;
				}

				case AD_SET_NOTIFICATION:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							applyToneWithPermission(DLG_NOTIFICATION_TONE, itemId);
						else
							requestWriteSettingsPermission(DLG_NOTIFICATION_TONE, itemId);
					}
					return true;
				}

				case AD_SET_ALARM:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							applyToneWithPermission(DLG_ALARM_TONE, itemId);
						else
							requestWriteSettingsPermission(DLG_ALARM_TONE, itemId);
					}
					return true;
				}

				case AD_SHARE:
				{
					if (shareMenuEnabled)
					{
						Intent intent = null;
						String nowPlaying = "";
						AudioItem audioItem = null;
						if (playlist != null)
						{
							audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								// The share text uses this row's item, not the playing one as the
								// options menu share does.
								nowPlaying = buildNowPlayingText(audioItem);

								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, PlayerTheme.getDisplayName(this, accentColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

						if (intent != null)
							startActivity(intent);
					}
					return true;
				}

				// Download the track into the cache and play it afterwards.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// A fresh request code keeps this PendingIntent from matching an
							// earlier one, since extras alone do not make PendingIntents distinct.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("com.dev.app.amal.mahire.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
							playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
							if (currentPlaylist != null)
								playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_MANAGER_PREFIX", Audio472234_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.dev.app.amal.mahire.extra.TITLE", title);

							Intent loadIntent = Audio472234_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// The service gets a PendingIntent that reloads the saved playlist
							// file, so it can rebuild the list after the download finishes.
							playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// Without a PendingIntent the download is not started at all.
							if (playPendingIntent == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							// A bound cache service is called directly; otherwise the download is
							// asked for by intent with autoplay true and the same PendingIntent.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							break;
						}
					}
					return true;
				}

				// Download the track into the cache.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								// Queues the download without playing it afterwards; streams and
								// non-downloadable items are skipped.
								cacheService.enqueueDownload(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					return true;
				}

				case 13:
				{
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					return true;
				}

				case 14:
				case 15:
				{
					// Both ids start the row's track the same way a row tap does.
					playTrack(itemId);
					break;
				}

				// Pause the track when it is the one being played.
				case 16:
				{
					// Pauses only when the service is playing this playlist and the row is its
					// current track.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					return true;
				}

				// Stop the track when it is the one being played.
				case 17:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					return true;
				}

				// Rewind the track to its start.
				case 18:
				{
					// Resets a track to its start: the playing current track is sought to 0 and
					// its saved cache progress zeroed; any other track only has its saved progress
					// zeroed, which needs the cache service.
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress2(playlist.getUrl(itemId), 0);
							changed = true;
						}
						else
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUrl(itemId), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					return true;
				}

				// Delete the cached copy of the track.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// A bound cache service deletes directly; otherwise a DELETE intent
							// asks the cache service to do it.
							if (cacheService != null)
							{
								cacheService.deleteCache(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
				}

				default:
					return super.onContextItemSelected(item);
			}

			getEventName();
			getActivityTitleForAnalytics();

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * A negative index, such as RecyclerView's -1 for no position, is ignored.
	 */
	@Override
	public void onItemClick(int itemIndex)
	{
		if (itemIndex < 0)
			return;

		playTrack(itemIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Keeps the refresh item only when refreshNeeded so startRefreshAnimation can expand it; if
	 * the animation was requested before the menu existed, progressPending starts it here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		boolean result = true;
		if (shareEnabled)
		{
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
			menu.removeItem(R.id.share);
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// OK, kick off the progress indicator
			if (progressPending)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from the R.array.activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio472234_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Repeat items need a playlist to count as handled; shuffle items are applied but leave
	 * handled false, so they also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int menuItemId = item.getItemId();
		switch (menuItemId)
		{
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.goto_current_track:
			{
				handled = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.refresh:
			{
				// Saves the scroll position before expansion replaces the list, then
				// refreshPlaylistView restores it.
				savePlaylistState();
				expandPlaylist();

				handled = true;

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent ai = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(ai);
				}
				handled = true;
				break;
			}

			case R.id.share:
			{
				String nowPlaying = "";
				AudioItem audioItem = null;

				// Prefers the service's now-playing text, except when it is the no_track
				// placeholder, and appends the current item's URI when shareable.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);

					// Append stream url to now playing text.
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				}
				else
				if (playlist != null)
				{
					// -1 means no current track, which leaves the text empty and leads to the app
					// display name below.
					if (playlist.getCurrentIndex() != -1)
					{
						audioItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(audioItem);
					}
				}

				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, PlayerTheme.getDisplayName(this, accentColor));

				// Build up an Intent to share the now playing text.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				handled = true;
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}

		return handled;
	}

	/**
	 * Checks the submenu entries that match the persisted modes each time the menu opens; an
	 * unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu sub = shuffleMenuItem.getSubMenu();
			if (sub != null)
			{
				// SEQUENTIAL maps to the "off" entry and any other mode to "on".
				int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem subItem = sub.findItem(menuItemId);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu sub = repeatMenuItem.getSubMenu();
			if (sub != null)
			{
				int menuItemId;
				switch (getRepeatMode())
				{
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem subItem = sub.findItem(menuItemId);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		// Pass on the event to the parent method.
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * popupColor -1 means derive colors: the toolbar theme's foreground becomes iconColor,
	 * otherwise the given color does. inactiveColor is then the theme's secondary color derived
	 * from iconColor, or iconColor itself when no toolbar theme resolves. With -1 and no theme,
	 * iconColor keeps its previous value.
	 */
	private void applyThemeColors(int popupColor)
	{
		if (popupColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				int intColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, themeResId));
				popupColor = intColor;
				iconColor = intColor;
			}
		}
		else
			iconColor = popupColor;
		inactiveColor = iconColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeResId), iconColor);
		}

		// Set theme colors on indicator icons.
		ImageView btn = findViewById(R.id.play);
		if (btn != null)
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		btn = findViewById(R.id.pause);
		if (btn != null)
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView txtView = findViewById(R.id.track_title);
		if (txtView != null)
			txtView.setTextColor(iconColor);
		txtView = findViewById(R.id.time_current);
		if (txtView != null)
			txtView.setTextColor(iconColor);

		btn = findViewById(R.id.prev);
		if (btn != null)
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		btn = findViewById(R.id.next);
		if (btn != null)
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		btn = findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start tinted as inactive; updateShuffleIndicator and
		// updateRepeatIndicator switch them to iconColor for active modes.
		if (btn != null)
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		txtView = findViewById(R.id.time_total);
		if (txtView != null)
			txtView.setTextColor(iconColor);
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState keeps the text
	 * shown.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	// Shows the pause button while the current playlist is playing, else the play button.
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing and the service is on this playlist; otherwise play shows,
		// even while another playlist plays.
		boolean showPause = (playing && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Pulls seek bar, times, title and play/pause state from the service, or resets all to zero
	 * and no_track when unbound or when the service is on another playlist.
	 */
	private void updatePlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					// Max and progress both come from the service's duration and position, so the
					// bar uses the same scale as those values.
					seekBar.setMax(duration);

					// Display what we are playing
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// The service's text is pulled only when no title is set, the title is the
						// no_track placeholder, or the cached view was dropped by playTrack or
						// onStop.
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					String timeText = "";
					int pos = audioService.getPosition();
					// -1 means the position is unknown, shown as 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						timeText = TimeFormat.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);

					pos = audioService.getDuration();
					if (pos != -1)
						timeText = TimeFormat.format(pos);
					else
						timeText = "0:00";
					// After this, progressUpdater is posted once a second while the service is
					// playing, and reposts itself for as long as it plays.
					setTotalTime(timeText);

					// Keep updating progress while playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is set again on each call; it only reacts to user drags, so
				// setProgress calls from this class never seek.
				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser)
							{
								if (audioService != null)
								{
									// Seeking happens only on this playlist, yet the time label
									// follows the drag in any case.
									if (isPlayingCurrentPlaylist())
										audioService.seekTo(progress);
									setCurrentTime(TimeFormat.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Unbound or another playlist: the bar is disabled, times reset, blinking stopped
				// and rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				// Notify adapter of data change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved file if younger than maxAge; it answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.dev.app.amal.mahire.Audio472234.PlaylistManager.action.LOAD", null, this, Audio472234_PlaylistManager.class);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dev.app.amal.mahire.Audio472234.PlaylistManager.action.SAVE", null, this, Audio472234_PlaylistManager.class);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist travels through the manager's static slot rather than the intent, so it
		// must be set before the service starts.
		Audio472234_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Hands the manager a playlist built without track resources but with the persisted modes,
	 * plus the resource ids in the intent; PLAYLIST_EXPANDED then reads the result back from
	 * getCurrentPlaylist.
	 */
	private void expandPlaylist()
	{
		// Time to expand resources.

		Intent intent = new Intent("com.dev.app.amal.mahire.Audio472234.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio472234_PlaylistManager.class);

		// Set all playlist parameters that we would have set normally.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio472234/playlist_901942_532887_472234";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio472234_PlaylistManager.setCurrentPlaylist(builder.build());

		// Put resource ids into the intent. Put file name along so expanded playlist can be saved after loading.
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472234_track_files);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472234_track_titles);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472234_track_descriptions);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472234_track_types);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Ask to save expanded list after expanding.
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the intent service to expand the playlist in the background.
		startService(intent);

		// Start progress indicator.
		startRefreshAnimation();
	}

	/**
	 * progressPending stays true until a refresh item exists, so a call made before the menu is
	 * built is replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		// Flag to start the progress indicator when ready.
		progressPending = true;

		// If we have an action item, kick the progress indicator right now.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
	}

	/**
	 * Clears progressPending even without a refresh item, so a later menu build does not start the
	 * animation.
	 */
	private void stopRefreshAnimation()
	{
		// If progress indicator is running, stop it.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		progressPending = false;
	}

	/**
	 * Writes the first fully visible row, the playback state name and the current track index to
	 * this activity's own preferences; commit writes them synchronously.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row (-1), e.g. an empty list, is saved as 0.
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());

						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}

					editor.commit();
				}
			}
		}
	}

	private void setTotalTime(String timeStr)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeStr);
	}

	private void setCurrentTime(String timeStr)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeStr);
	}

	/**
	 * Creates the adapter on first call and later only swaps its playlist; restores the saved
	 * scroll row; then, when bound, plays autoPlayTrack or, with playOnConnect, the first track.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472234));
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int mySel = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(mySel);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(servicePlaylist);
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist. Example: paused on this same list, nothing starts and autoPlayTrack is
				// still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// Returning early leaves playOnConnect unchanged.
				if (!playOnConnect)
					return;

				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
					playTrack(0);
			}

			playOnConnect = false;
		}
	}

	/**
	 * Preferences win: the stored name, defaulting to SEQUENTIAL, is parsed with valueOf, which
	 * throws IllegalArgumentException on an unknown name; the playlist and service fallbacks run
	 * only when getPlayerPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the stored default and last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
			if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the indicator, persists
	 * the name and toasts a non-empty message; menu calls pass null for no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shuffles the local playlist, sets the service playlist's mode and shuffles it too unless
	 * hasSameOrder matches it to the local one, then updates the indicator and persists. Choosing
	 * SEQUENTIAL only changes the mode field here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Update the local playlist.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Update the audio service's playlist.
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// Shuffle it too, unless it has the same content as the local playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF is tinted with inactiveColor; ONE_TRACK and ALL_TRACKS end tinted with iconColor by the
	 * last setColorFilter call.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView img = findViewById(R.id.indicator_repeat);
		if (img != null)
		{
			int color = inactiveColor;
			switch (mode)
			{
				case OFF:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;
				case ALL_TRACKS:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = iconColor;
					break;
			}
			img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL restores the shuffle icon in inactiveColor; SHUFFLE keeps the current drawable
	 * and tints it with iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton img = findViewById(R.id.indicator_shuffle);
		if (img != null)
		{
			int color = inactiveColor;
			switch (mode)
			{
				case SEQUENTIAL:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				case SHUFFLE:
					color = iconColor;
					break;
			}
			img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing when unbound or given no playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				// Callers assign newPlaylist to playlist first, so this asks whether the service
				// holds a different object; if it holds a list that isSamePlaylist rejects, the
				// service is left untouched.
				if (!servicePlaylist.isSameInstance(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int i = servicePlaylist.getCurrentIndex();
					// The service list's index is reused only if its item there is still the
					// playing item; otherwise the playing item is searched in the new list, first
					// as an item, then by URI.
					if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							i = newPlaylist.indexOf(audioItem);
							if (i == -1)
								i = newPlaylist.indexOfUrl(audioItem.uri);
						}
						else
							i = -1;
					}

					if (newPlaylist.isValidIndex(i))
						newPlaylist.setCurrentIndex(i);
				}
				// The new list takes over the service's playback state so rows show the right
				// status before it is handed to the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Sets the local current index even when unbound, so a later play click starts there; playback
	 * starts only when bound and the adapter has an item at that index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = null;
		if (playlistAdapter != null)
			item = (AudioItem)playlistAdapter.getItem(index);
		if (item != null && audioService != null)
		{
			// Set audio service's playlist and start index
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start playing chosen track
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(startIntent);

			// Dropping the view makes updatePlaybackUi pull the new track's text from the service.
			trackTitleView = null;

			// Bind to audio service if necessary.
			if (!serviceBound)
			{
				// After a disconnect the service reference survives while serviceBound is false,
				// so the start intent is also used to bind again.
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * True only for a non-null URI that differs from lastHtml.
	 */
	private boolean hasNewHtml(String url)
	{
		return (url != null && !url.equals(lastHtml));
	}

	/**
	 * Checks mounted external storage, an existing playlist, a valid index, a non-stream item and,
	 * for ringtones, telephony, then starts SetRingtoneService with the item, folder and tone
	 * type; each failed check ends in a toast.
	 */
	private void setRingtoneFromItem(int itemIndex, int type)
	{
		// Check for a valid external storage mount point before attempting to launch the set ringtone service.
		String storageState = Environment.getExternalStorageState();
		boolean storageMounted = (Environment.MEDIA_MOUNTED.equals(storageState) ? true : false);
		if (storageMounted)
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex))
					audioItem = playlist.getItem(itemIndex);

				if (audioItem != null)
				{
					// We need to disallow setting ringtones from live streams.
					if (audioItem.type.isLiveStream())
					{
						String toastStr = getString(R.string.unable_to_set_live_stream, getToneTypeName(type));
						Toast.makeText(this, toastStr, Toast.LENGTH_LONG).show();

						return;
					}

					// We need to disallow setting ringtones on devices without telephony.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						String toastStr = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, toastStr, Toast.LENGTH_LONG).show();

						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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
		else
		{
			// Show toast that we cannot set ringtones when no external storage is mounted
			String toastStr = getString(R.string.unable_to_set_no_external_storage, getToneTypeName(type));
			Toast.makeText(this, toastStr, Toast.LENGTH_LONG).show();
		}
	}

	private SharedPreferences getPlayerPrefs()
	{
		// A named file shared by any code using this name; it holds REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.dev.app.amal.mahire.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Reuses one Toast object, so successive messages update the same toast instead of queueing
	 * new ones.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android M no special grant exists, so this reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Stores the request, asks for confirmation, and on OK opens the system screen; its return
	 * arrives in onActivityResult with CODE_REQUEST_WRITE_SETTINGS_PERMISSION (50).
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex)
	{
		pendingPermissionType = type;
		pendingPermissionItem = itemIndex;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app's package name.
						intent.setData(Uri.parse("package:com.dev.app.amal.mahire"));
						startActivityForResult(intent, CODE_REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}

	/**
	 * Stores the request, then without storage permission shows a rationale or requests it
	 * directly with the tone type as request code; with permission it sets the tone at once and
	 * clears the pending state.
	 */
	private void applyToneWithPermission(int type, int itemIndex)
	{
		pendingPermissionType = type;
		pendingPermissionItem = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingPermissionType holds the tone type here, so
								// onRequestPermissionsResult sees codes 1, 2 or 3.
								ActivityCompat.requestPermissions
								(
									Audio472234.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType
								);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch (type)
			{
				case DLG_RINGTONE_TONE:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case DLG_NOTIFICATION_TONE:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case DLG_ALARM_TONE:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	private void showConfirmDialog(String promptText, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(promptText).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		String typeName = "Audio";
		typeName = typeName.toLowerCase();
		return typeName + "_event";
	}

	private void stopTitleBlink()
	{
		// The time view is made visible again because the blinker may have left it invisible.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display strings and throws for any other
	 * value; every caller passes one of those three.
	 */
	private String getToneTypeName(int type)
	{
		int string_id;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				string_id = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				string_id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				string_id = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(string_id);
	}

	/**
	 * Registered in onStart for the SetRingtoneService result and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else
			if ("com.dev.app.amal.mahire.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, ignoring every one while the service is
	 * unbound or playing another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only update UI due to changes in playback state when audio service is playing current playlist
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.dev.app.amal.mahire.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.dev.app.amal.mahire.extra.STATE");

				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					case Preparing:
					{
						// Display current track's title
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						// Pause shows already while preparing, since playback has been requested.
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}

					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}

					case Paused:
					{
						// A pause starts the blinker so the current time flashes.
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();

						break;
					}

					case Stopped:
					{
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopTitleBlink();

						// The title is blanked on stop unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
				}

				// Notify adapter of current index change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change so the current track's row reflects
				// it.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			if ("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0, shown as 0:00.
					int seekPos = intent.getIntExtra("com.dev.app.amal.mahire.extra.SEEK_POSITION", 0);
					String timeText = TimeFormat.format(seekPos);
					seekBar.setProgress(seekPos);
					setCurrentTime(timeText);
				}
			}
			else
			if ("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dev.app.amal.mahire.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; while the service is stopped a
				// real title is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					// Keep the title empty while the audio service is stopped.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else
			if ("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("com.dev.app.amal.mahire.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dev.app.amal.mahire.extra.ERROR_MESSAGE");
				// Errors replace the title text; a missing message leaves the title as it was.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Adopts a loaded or expanded playlist from the manager's static slot, falls back to expansion
	 * when no cached list loaded, and stops the refresh animation after an expansion or its error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dev.app.amal.mahire.Audio472234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced, so it compares against the old
				// list; a service with no playlist counts as the same.
				boolean sameList = false;
				if (audioService != null)
				{
					Playlist playlist = audioService.getPlaylist();
					sameList = (playlist == null || playlist.isSamePlaylist(Audio472234.this.playlist));
				}

				// Set local playlist to cached loaded one. Set audio service playlist to that too when applicable.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist storedPlaylist = Audio472234_PlaylistManager.getCurrentPlaylist();
				if (storedPlaylist != null)
				{
					// The persisted modes override whatever the stored playlist carried.
					playlist = storedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Make list ui reflect new list.
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist after loading it.
					savePlaylist();

					// Switch service to current list when it is located there.
					if (sameList)
					{
						// sameList can only be true when audioService was non-null above, so this
						// call has a service.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The UI is refreshed last so it reads the newly adopted playlist.
					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist())
					{
						// Blink the current time if playback is still paused.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else
			if ("com.dev.app.amal.mahire.Audio472234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist.
				expandPlaylist();
			}
			else
			if ("com.dev.app.amal.mahire.Audio472234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same flow as a load, but without a save here because the expansion intent asked
				// the manager to save afterwards.
				boolean sameList = false;
				if (audioService != null)
				{
					Playlist playlist = audioService.getPlaylist();
					sameList = (playlist == null || playlist.isSamePlaylist(Audio472234.this.playlist));
				}

				// Set local playlist to the expanded one. Set audio service playlist to that too when applicable.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist storedPlaylist = Audio472234_PlaylistManager.getCurrentPlaylist();
				if (storedPlaylist != null)
				{
					playlist = storedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Make list ui reflect new list.
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Switch service to current list when it is located there.
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even if no playlist was stored, so the animation never stays on after an
				// expansion broadcast.
				stopRefreshAnimation();
			}
			else
			if ("com.dev.app.amal.mahire.Audio472234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else
			if ("com.dev.app.amal.mahire.Audio472234.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws on an unknown status name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							// Only expansion errors stop the animation; load and save errors leave
							// the UI as it is.
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Task that reconciles the cache state of all items in the playlist.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground and onPostExecute dereference it
		 * without a check.
		 */
		Audio472234 host = null;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks every playlist item, stopping early when cancelled, and corrects its cache record:
		 * available or downloaded entries are checked for their file, queued entries are enqueued
		 * when online, and playing or streaming entries other than the service's current item are
		 * marked STOPPED. Returns whether any record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean listChanged = false;
			if (host.playlist != null && host.cacheService != null)
			{
				// Holds NetworkUtils.isStorageAvailable(); when false every file check below
				// leaves available false.
				boolean wifiConnected = NetworkUtils.isStorageAvailable();
				boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();

				if (host.audioService != null)
				{
					boolean sameList = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service plays another list, items are compared against
					// AudioItem.empty() instead of a real current item.
					AudioItem currentItem = (sameList ? host.audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = host.playlist.size();
					for (int j = 0; j < itemCount && !isCancelled(); j++)
					{
						AudioItem audioItem = host.playlist.getItem(j);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (host.cacheService.hasEntry(uri))
							{
								CacheItem cacheInfo = host.cacheService.getItem(uri);

								// Pinned items indicate that the user wants them to be in the external app cache.
								if (cacheInfo.available)
								{
									// Set the file available state depending on whether the file exists where wanted
									boolean available = false;

									if (wifiConnected)
									{
										if (host.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0)
										{
											String path = host.cacheService.getPath(cacheInfo.fileName);
											available = new File(path).exists();
										}
									}

									// Example: an entry marked available whose file was deleted is
									// set unavailable and the list marked changed.
									if (!available)
									{
										host.cacheService.setAvailable(uri, false);
										listChanged = true;
									}
								}
								else
								{
									// Check if the file was downloaded to the external app cache.
									if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
									{
										// Set the file available state depending on whether the file exists where we
										//thought we put it.
										boolean available = false;

										if (wifiConnected)
										{
											if (host.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0)
											{
												String path = host.cacheService.getPath(cacheInfo.fileName);
												available = new File(path).exists();
											}
										}

										// A downloaded file that is found becomes available; a
										// missing one resets the entry to NONE. Both count as a
										// change.
										if (available)
											host.cacheService.setAvailable(uri, true);
										else
											host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

										listChanged = true;
									}
								}

								// Enqueue queued downloads when the network is available; stop items
								// that are no longer being played.
								switch (cacheInfo.state)
								{
									case QUEUED:
									{
										if (isNetworkAvailable)
										{
											if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
												host.cacheService.enqueueDownload(audioItem.uri);
										}
										break;
									}

									case PLAYING:
									case STREAMING:
									{
										// A playing or streaming status left on an item the
										// service no longer plays is turned into STOPPED.
										if (!sameList || !isCurrentItem)
										{
											host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											listChanged = true;
										}
										break;
									}
								}
							}

							// Update the current item's cache status according to how it is being rendered.
							if (sameList)
							{
								if (isCurrentItem)
								{
									// The current item's status follows the service: STREAMING or
									// PLAYING while playing, PAUSED while paused, unchanged
									// otherwise.
									if (host.audioService.isPlaying())
									{
										host.cacheService.setStatus(uri, host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
										listChanged = true;
									}
									else
									if (host.audioService.isPaused())
									{
										host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										listChanged = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Unbound: only the file checks run, with no playback status updates.
					int itemCount = host.playlist.size();
					for (int j = 0; j < itemCount && !isCancelled(); j++)
					{
						AudioItem audioItem = host.playlist.getItem(j);
						if (audioItem != null)
						{
							String uri = audioItem.uri;

							if (host.cacheService.hasEntry(uri))
							{
								CacheItem cacheInfo = host.cacheService.getItem(uri);

								// Pinned items indicate that the user wants them to be in the external app cache.
								if (cacheInfo.available)
								{
									// Set the file available state depending on whether the file exists where wanted
									boolean available = false;

									if (wifiConnected)
									{
										if (host.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0)
										{
											String path = host.cacheService.getPath(cacheInfo.fileName);
											available = new File(path).exists();
										}
									}

									if (!available)
									{
										host.cacheService.setAvailable(uri, false);
										listChanged = true;
									}
								}
								else
								{
									// Check if the file was downloaded to the external app cache.
									if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
									{
										// Set the file available state depending on whether the file exists where we
										//thought we put it.
										boolean available = false;

										if (wifiConnected)
										{
											if (host.cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0)
											{
												String path = host.cacheService.getPath(cacheInfo.fileName);
												available = new File(path).exists();
											}
										}

										if (available)
											host.cacheService.setAvailable(uri, true);
										else
											host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

										listChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else
			if (host.playlist != null)
			{
				if (host.cacheService != null)
					;
			}

			return new Boolean(listChanged);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread and redraws rows only when something changed and the task was
			// not cancelled.
			boolean listChanged = ((Boolean)result).booleanValue();

			if (!isCancelled() && listChanged)
			{
				if (host.recyclerView != null)
				{
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The list shown and played; replaced by playlist manager results, or by the service's own
	 * copy when onServiceConnected finds it is the same list.
	 */
	private Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio472234.CacheSyncTask cacheTask;

	private int toolbarColor;

	/**
	 * -1 means unresolved; onCreate then resolves it through PlayerTheme.
	 */
	int accentColor = -1;

	// Menu group ids
	static final private int AD_TRACK_INFO = 6;
	/**
	 * Group ids of context menu actions; the ringtone, notification and alarm ids 1, 2 and 3
	 * double as permission request codes and tone types.
	 */
	static final private int AD_SET_RINGTONE = 1;
	static final private int AD_SET_NOTIFICATION = 2;
	static final private int AD_SET_ALARM = 3;
	static final private int AD_SHARE = 4;

	static final private int CODE_SET_RINGTONE = AD_SET_RINGTONE;
	static final private int CODE_SET_NOTIFICATION = AD_SET_NOTIFICATION;
	static final private int CODE_SET_ALARM = AD_SET_ALARM;

	// Activities
	static final private int CODE_REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Dialog ids
	static final private int DLG_TRACK_INFO = 2;
	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final private int DLG_GETTING_TRACK_INFO = 3;

	// Tone types of pending permission requests
	static final private int DLG_RINGTONE_TONE = AD_SET_RINGTONE;
	/**
	 * Equal to the group ids, so a tone type passed as request code comes back as the matching
	 * CODE_SET_* case.
	 */
	static final private int DLG_NOTIFICATION_TONE = AD_SET_NOTIFICATION;
	static final private int DLG_ALARM_TONE = AD_SET_ALARM;

	/**
	 * Int extra naming a track to start when the activity is first created; -1 or absent means
	 * none.
	 */
	static final private String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	static final private String EXTRA_TRACK_INDEX = "com.dev.app.amal.mahire.extra.TRACK_INDEX";
	static final private String EXTRA_PLAYER_TYPE = "com.dev.app.amal.mahire.extra.PLAYER_TYPE";

	// Saved instance state keys
	static final private String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final private String STATE_LAST_BAD7_HTML = "LastBad7Html";
	static final private String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	static final private String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final private String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final private String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final private String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	static final private String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final private String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final private String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	static final private String STATE_STATUS_TEXT = "StatusText";
	static final private String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	static final private String STATE_REFRESH_NEEDED = "NeedRefreshAction";
	static final private String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	// Default preference values
	static final private String REPEAT_MODE = "REPEAT_MODE";
	static final private String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * -1 means no request is pending; both are set together and cleared together.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	private Toast toast = null;

	// Indicator icons
	private int iconColor = -536870913;
	private int inactiveColor = -536870913;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// True when bound to the audio service
	private boolean serviceBound = false;
	/**
	 * True between bindService and onServiceConnected; cleared only in onStop.
	 */
	private boolean serviceBinding = false;

	// Reference to audio service; valid only when serviceBound is true
	private AudioService audioService;
	/**
	 * Set by cacheConnection; each cache action falls back to an intent, or is skipped, when this
	 * is null.
	 */
	private AudioCacheService cacheService;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareEnabled = true;

	private CacheBinding listLoader;

	/**
	 * Flipped on each blinker tick to alternate the time view's visibility.
	 */
	private boolean blinkVisible = false;

	// Provide access to the application's main thread queue.
	private final Handler uiHandler = new Handler();

	// Display rotation when the activity was created
	private int displayRotation = -1;

	// The following instance variables will only be valid while the track info dialog is showing
	private View trackInfoView;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	// State variables for track info fetch
	InfoFetchTask infoTask;
	AudioItem pendingItem;
	/**
	 * volatile so a value written on one thread is seen by reads on another.
	 */
	volatile String lastHtml;
	boolean showingTrackInfo;

	// Whether the playlist can be expanded
	private boolean playlistExpandable;

	// Track to auto play, or -1
	private int autoPlayTrack = -1;

	// Whether we should immediately start playing after setting a new playlist and connecting to the audio service
	private boolean playOnConnect;

	// True while the activity is retained across a configuration change
	private boolean configRetained;

	// File name of the saved playlist
	static final private String PLAYLIST_FILENAME = "Audio472234_playlist.json";

	// Text shown in the track title view
	private String statusText;

	// Refresh action item, if available (only when enabled)
	private MenuItem refreshItem;

	// Whether presence of refresh action icon indicates we should animate it to indicate the refresh is in progress.
	private boolean progressPending;

	// Whether the current playlist is refreshable
	private boolean refreshNeeded;

	// Updates the seek bar and current time while playing
	private Runnable progressUpdater = new Runnable()
	{
		// Reposts itself every 1000 ms while the service is playing; it stops once playback stops
		// or the seek bar is dropped in onStop.
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// -1 means the position is unknown; the label then shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					// Check whether we're still playing; if we are, keep updating
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible; BlinkController decides when
	 * ticks happen, and stopTitleBlink makes the view visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Handle the event when the client binds/unbinds to the audio service
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Refreshes the controls, starts blinking if paused on this list, then shares playlists: a
		// matching service list replaces the local one so both use one object, an empty or missing
		// one receives the local list; finally handles autoPlayTrack or playOnConnect.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			// The binder exposes the service through serviceRef.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// Started paused? Push UI update without receiving an intent.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null or empty service playlist counts as none, so the local list is assigned
				// to the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Current activity's playlist is the same. So keep using the service's copy.
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						// The adapter is switched too, so rows reflect the service's current index
						// and states.
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Assign our playlist to the audio service
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// autoPlayTrack takes precedence over playOnConnect, and both are cleared once
				// used.
				if (autoPlayTrack >= 0)
				{
					// Start playing specified track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnConnect = false;
				}
				else
				if (playOnConnect)
				{
					// Start playing first track in list
					playTrack(0);
					playOnConnect = false;
				}
			}

			// Indicators are updated after the playlist choice so they show the persisted modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService still points at the old service until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Sets the cache service reference, then selects the shared cache file and merges this
		// activity's own cache index into it.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();

			cacheBound = true;

			// Set the cache file and merge in this activity's cache index.
			cacheService.setCurrentFile("audio_cache.dat");
			// FILENAME_AUDIO472234 names this activity's cache index file.
			cacheService.mergeCache(FILENAME_AUDIO472234);
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			// listLoader is dropped together with the binding.
			cacheBound = false;

			listLoader = null;
		}
	};
	/**
	 * True between onServiceConnected and onServiceDisconnected of cacheConnection.
	 */
	private boolean cacheBound;
	static final private String FILENAME_AUDIO472234 = "Audio472234_cache.dat";
}
