/*
 * Runs a screen that lists a playlist of audio tracks and drives a separate audio service with
 * start-service intents for play, pause, stop, previous and next. A playlist manager service
 * loads, expands or saves the playlist, and its results come back as local broadcasts. Those
 * broadcasts, and the audio service's state, position and title broadcasts, are handled by
 * receivers registered in onStart. The receivers swap in the loaded playlist, hand it to the audio
 * service, and refresh the seek bar, time labels, title and play/pause buttons. Shuffle and repeat
 * modes are stored in shared preferences and copied onto both this screen's playlist and the
 * service's copy. Binding and registration happen in onStart and are undone in onStop; the context
 * menu adds track info dialogs, setting a track as a system sound after permission checks,
 * sharing, and cache actions.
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
 * The activity passes itself to PlaylistAdapter as item click listener, view click listener and
 * context menu listener, so list rows, player buttons and long presses all land in this class.
 */
public class Audio472247 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView = null;
	protected LinearLayoutManager layoutManager = null;
	/**
	 * These option flags start true and are not reassigned anywhere in this class, so every
	 * context menu option and the toolbar share action are offered; onCreateContextMenu,
	 * onContextItemSelected and onCreateOptionsMenu still test them before acting.
	 */
	private boolean showShareOption = true;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareAction = true;

	/**
	 * -1 means no color has been picked yet; onCreate replaces it with the player theme's accent
	 * color, which the share fallback text uses to get a display name.
	 */
	int themeColor = -1;
	private Playlist playlist = null;

	/**
	 * The trackInfo fields are filled by showTrackInfo, kept across recreation through
	 * onSaveInstanceState and onCreate, and read by onPrepareDialog to fill the track info dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment showTrackInfo shows the info dialog until its OK button or cancel
	 * clears it; onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Stays null until onCreateOptionsMenu finds the refresh item, and is set back to null when
	 * the menu drops that item; the spinner methods do nothing to the menu while it is null.
	 */
	private MenuItem refreshMenuItem = null;
	/**
	 * Remembers that a refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can start it once the item is found; it is saved across recreation.
	 */
	private boolean startProgressWhenReady = false;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item from the menu; onCreate sets it for
	 * expandable playlists.
	 */
	private boolean needRefreshAction = false;
	/**
	 * Decides in onStop whether to save the playlist and in onRestart whether to reload or
	 * re-expand it.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Asks refreshPlaylistView or onServiceConnected to start track 0 once both the playlist and
	 * the audio service are known; each of them resets it after acting.
	 */
	private boolean autoPlayPending = false;
	/**
	 * A track index from the launch intent's AutoPlayTrack extra, or -1 for none; it is read only
	 * when there is no saved state, so a recreated screen does not start playback again.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig = false;

	/**
	 * Reference to the audio cache service.
	 */
	private AudioCacheService audioCacheService = null;
	/**
	 * Set and cleared only by cacheServiceConnection.
	 */
	private boolean cacheServiceBound = false;
	private CacheBinding cacheObserver;

	/**
	 * Reference to the audio service.
	 */
	private AudioService audioService = null;
	/**
	 * Overwritten in onStart from PodcastPreferences each time the screen becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The view references are looked up lazily by their setters; onStop nulls trackTitleView and
	 * seekBar so they are found again after the screen returns.
	 */
	private TextView totalTimeView = null;
	private TextView currentTimeView = null;
	private TextView trackTitleView = null;
	/**
	 * The last text passed to setTrackTitle; refreshPlaybackUi and the service receiver compare it
	 * with the no_track string to decide whether the title may be overwritten, and it is saved
	 * across recreation.
	 */
	private String statusText = null;
	private SeekBar seekBar = null;

	private ImageButton playButton = null;
	private ImageButton pauseButton = null;

	/**
	 * One toast is created on first use and reused, so each new shuffle or repeat message replaces
	 * the text of the previous one.
	 */
	private Toast toast = null;

	/**
	 * Starting icon colors, used until applyThemeColors replaces them from the toolbar theme or
	 * the toolbar swatch.
	 */
	private int primaryIconColor = -0x20000001;
	private int secondaryIconColor = -0x20000001;
	private int toolbarColor;

	/**
	 * Compared by haveBadHtml with a live stream's URL to decide whether to fetch its metadata; it
	 * is saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Stores the list scroll position and the playlist's playback state and current index in the
	 * activity-private preferences, which refreshPlaylistView reads back to scroll the list;
	 * nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// Returns RecyclerView.NO_POSITION when no row is fully visible, for example while the
			// list is empty.
			final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			final SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					// NO_POSITION is stored as 0, so a later scrollToPosition always gets a valid
					// start index.
					editor.putInt("listIndex", listIndex != RecyclerView.NO_POSITION ? listIndex : 0);

					if (playlist != null)
					{
						// Only the list index is stored when no playlist has been loaded yet.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * False before the service is bound or the playlist is built; otherwise true only when
	 * Playlist.isSamePlaylist says the service's playlist is this screen's playlist. Seek bar,
	 * button and receiver updates depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Asks the playlist manager service to expand the playlist from the track resource arrays and
	 * save it afterwards; the result returns as a PLAYLIST_EXPANDED or ERROR broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void openPlaylistManager()
	{
		final Intent intent = new Intent("com.dev.app.amal.mahire.Audio472247.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio472247_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The name joins the activity name and the playlist resource name with a slash, the same
		// value onCreate writes as a single literal for the non-expandable playlist.
		expander.name = "Audio472247" + "/" + "playlist_901942_532887_472247";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModePref();
		expander.repeatMode = getRepeatModePref();
		// The class name serves as the playlist id, the same id onCreate gives the playlist it
		// builds from resources.
		expander.id = getClass().getName();

		// The built playlist is handed to the manager through its static current playlist rather
		// than through the intent; the manager's LOADED and EXPANDED broadcasts are read back
		// through getCurrentPlaylist.
		Audio472247_PlaylistManager.setCurrentPlaylist(expander.build());

		// The resource ids of the four parallel track arrays travel as extras, and the manager
		// reads the arrays itself.
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472247_track_files);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472247_track_titles);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472247_track_descriptions);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472247_track_types);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", "Audio472247_playlist.json");
		// Asks the manager to write the expanded playlist to the same file loadPlaylist and
		// savePlaylist use, so the EXPANDED handler does not call savePlaylist itself.
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The spinner starts now, or once the options menu exists, and stopRefreshSpinner ends it
		// when PLAYLIST_EXPANDED or an expanding error arrives.
		startService(intent);
		updateRefreshMenuItem();
	}

	/**
	 * Shows the current playlist in the list, restores the saved scroll position, and then starts
	 * any pending automatic playback once both the playlist and the audio service are known.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter, passing this activity as all three listeners; later
		// calls only swap the playlist, so the adapter and its listeners persist.
		if (recyclerView.getAdapter() == null)
		{
			// Specify an adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472247));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Reads the index savePlaylistState stored on the last pause or refresh, defaulting to 0.
		final SharedPreferences preferences = getPreferences(0);
		if (preferences != null)
		{
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// A track index from the launch intent takes priority over the pending start at track
			// 0. A start happens only while the service is stopped, or is paused on a different
			// playlist.
			if (autoPlayTrack >= 0)
			{
				final boolean inSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !inSamePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				// The launch index is cleared even when playback was not started, so it is used at
				// most once.
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending start there is nothing to do; returning here leaves
				// autoPlayPending false as it already is.
				if (!autoPlayPending)
				{
					return;
				}
				final boolean inSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !inSamePlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preference file shared across the app holds the shuffle and repeat modes, while
	 * getPreferences(0) used for the list state is private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dev.app.amal.mahire.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the repeat mode stored by setRepeatMode, defaulting to OFF; the stored string must
	 * name a RepeatMode constant, because valueOf throws for any other name.
	 */
	private Playlist.RepeatMode getRepeatModePref()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			final String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		// valueOf never returns null, so this fallback chain runs only when no preferences object
		// is available; it prefers the playlist's mode, then the service's, then OFF.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatModePref for the shuffle mode under the PLAYLIST_MODE key,
	 * defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModePref()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			final String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies a shuffle mode to this screen's playlist, then to the service's playlist, updates
	 * the indicator, stores the mode and shows msg when it is not empty; menu items pass null so
	 * they show no toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service may hold a different Playlist object; it also gets the new mode so that
		// later track changes there follow it.
		final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when there is no local playlist, or when
			// hasSameOrder reports that its order differs from the freshly shuffled local one.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		// The indicator changes before the preference is written, so the button reflects the new
		// mode even when no preferences object is available.
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// An empty message shows no toast as well as a null one.
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Recolors the shuffle button: SHUFFLE keeps the current drawable in the primary icon color,
	 * and any other mode sets the shuffle drawable in the secondary color.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case SEQUENTIAL:
				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
	 * the primary icon color; OFF and any other value show the plain drawable in the secondary
	 * color.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case OFF:
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Updates the service first so the track that is playing follows the new mode, then the local
	 * playlist, the indicator, the stored preference and an optional toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * The WRITE_SETTINGS check needs a runtime test only from API 23 on; earlier releases grant it
	 * at install, so true is returned there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing with back or outside taps goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Reports whether the device has a phone radio; a missing TelephonyManager counts as having
	 * one, and only PHONE_TYPE_NONE, such as on a Wi-Fi-only tablet, yields false.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view to show a spinner.
	 */
	private void updateRefreshMenuItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// The flag is true only while no menu item exists, so onCreateOptionsMenu calls this
		// method again after it finds the refresh item.
		startProgressWhenReady = (refreshMenuItem == null);
	}

	/**
	 * Collapses the spinner and clears the deferred request, so a menu built later does not
	 * restart it.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * If the audio service plays this playlist, updates the track title when needed, the seek
	 * bar, the time indicators and the play/pause buttons. Otherwise disables the seek bar,
	 * resets the indicators and the play/pause buttons and stops blinking.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call because onStop nulls the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				// Without a loaded track only the progress is reset, and the time labels and title
				// keep their last values.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when there is none or it shows the no_track
					// text, so an error or now-playing text set by the receiver is not replaced.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A position of -1 means the service cannot report one yet, and the bar and
					// label then show zero.
					final int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Starts the one-second progressUpdater loop, which keeps rescheduling
						// itself only while the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is attached again on every call; it seeks only when the change came
				// from the user and the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					/**
					 * When the user drags the seek bar, seeks the audio service to the new
					 * position if it plays this playlist and updates the current time.
					 * @param seekBar Seek bar that was dragged.
					 * @param progress New position.
					 * @param fromUser True if the change came from a user.
					 */
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Nothing to do here
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Nothing to do here
					}
				});
				// Reached only while the service plays this playlist, so the buttons follow the
				// service's own playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// When another playlist or nothing is playing, the controls are reset and the list
				// rows are redrawn so none shows as current.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so it is still saved across
	 * recreation.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks up the total time view once and caches it.
	 */
	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the text of the current time view, looking the view up first if needed.
	 * @param text The text to set.
	 */
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Computes the icon colors (from the toolbar theme when -1 is given) and applies them to the
	 * player controls.
	 */
	private void applyThemeColors(final int defaultColor)
	{
		// -1 asks for the toolbar theme's foreground color; when the theme attribute is missing,
		// primaryIconColor keeps its previous value.
		if (defaultColor == -1)
		{
			final int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (attr != 0)
			{
				primaryIconColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, attr));
			}
		}
		else
		{
			primaryIconColor = defaultColor;
		}
		// The secondary color starts equal to the primary and is derived from it through the
		// toolbar theme when that theme exists; it dims the shuffle and repeat indicators.
		secondaryIconColor = primaryIconColor;
		final int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, attr), primaryIconColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryIconColor);
		}

		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(primaryIconColor);
		}

		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Shows the pause button while this playlist is playing and the play button otherwise,
	 * looking the buttons up first if needed.
	 * @param playing Are we playing?
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The playing flag counts only for this playlist, so when another playlist plays, this
		// screen shows the play button.
		boolean playingFlag = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingFlag)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingFlag)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Toggled by each tick of blinkController to flash the current time while paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Stops the blinking of the current time and makes it visible again.
	 */
	private void stopBlinking()
	{
		// The current time is made visible again only when its view has been cached; otherwise the
		// controller keeps running.
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it from the info fetch
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Toggles the visibility of the current time on each tick while paused.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the current time from the audio service position, once a second
	 * while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The loop ends as soon as the service stops playing; refreshPlaybackUi starts
					// it again when playback resumes.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Sends the current playlist to the manager's static slot and asks it to write that playlist
	 * to the JSON file that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.dev.app.amal.mahire.Audio472247.PlaylistManager.action.SAVE", null, this, Audio472247_PlaylistManager.class);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", "Audio472247_playlist.json");
		// The playlist travels through the static slot, not the intent, so it must be set before
		// the service handles the SAVE action.
		Audio472247_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved JSON playlist no older than timeoutMillisecs; the answer
	 * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(final long timeoutMillisecs)
	{
		final Intent intent = new Intent("com.dev.app.amal.mahire.Audio472247.PlaylistManager.action.LOAD", null, this, Audio472247_PlaylistManager.class);
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", "Audio472247_playlist.json");
		// onCreate passes 0 while a track info dialog is shown or pending and 86400000, one day,
		// otherwise; onRestart always passes one day.
		intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillisecs);
		startService(intent);
	}

	/**
	 * Builds the share text for a track as title plus a parenthesised album, artist and year list,
	 * with the URI appended for shareable items, all wrapped in the listening_to string. For
	 * example title T, album A, artist B and year Y give "T (A, B, Y)".
	 */
	private String buildTrackLabel(final AudioItem trackItem)
	{
		final String DetailSeparator = ", ";
		StringBuilder builder;
		String label = "";

		if (trackItem != null && trackItem.title != null && trackItem.title.length() > 0)
		{
			label = trackItem.title;
			final String album = trackItem.album;
			final String artist = trackItem.artist;
			final String year = trackItem.year;
			boolean haveAlbum = (album != null && (album.length() > 0));
			boolean haveArtist = (artist != null && (artist.length() > 0));
			boolean haveYear = (year != null && (year.length() > 0));

			if (haveAlbum || haveArtist || haveYear)
			{
				// Parts are joined with ", " after the first one that exists, so album A with year
				// Y gives "T (A, Y)" and artist B alone gives "T (B)".
				label += " (";

				if (haveAlbum)
				{
					label += album;

					if (haveArtist)
					{
						label += DetailSeparator + artist;
					}

					if (haveYear)
					{
						builder = new StringBuilder();
						builder.append(label);
						builder.append(DetailSeparator);
						builder.append(year);
						label = builder.toString();
					}
				}
				else if (haveArtist)
				{
					label += artist;

					if (haveYear)
					{
						builder = new StringBuilder();
						builder.append(label);
						builder.append(DetailSeparator);
						builder.append(year);
						label = builder.toString();
					}

				}
				else if (haveYear)
				{
					// With only a year there is no separator, since the label already ends with "
					// (", so title T and year Y give "T (Y)".
					builder = new StringBuilder();
					builder.append(label);
					builder.append(year);
					label = builder.toString();
				}

				label += ")";
			}

			// A shareable item gets its URI after a space, so the recipient can open the track.
			if (trackItem.isShareable())
			{
				if (label.length() > 0)
				{
					label += " ";
				}
				label += trackItem.uri;
			}
		}
		else if (trackItem != null && trackItem.uri != null && trackItem.uri.length() > 0)
		{
			label = trackItem.uri;
		}

		// A null item or one with neither title nor URI still yields the listening_to text wrapped
		// around an empty label.
		label = getString(R.string.listening_to, label);

		return label;
	}

	/**
	 * serviceBindRequested is set before bindService so onStart and playTrackAt do not bind twice;
	 * onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Plays the track at the given index. Sets the current index of the playlist; if the adapter
	 * has an item at that index and the audio service is known, hands the playlist to the audio
	 * service and starts it at the given index. Binds the service if not bound yet; otherwise
	 * calls refreshPlaybackUi().
	 * @param index The index of the track to play.
	 */
	private void playTrackAt(final int index)
	{
		// The playlist's current index moves even when the adapter has no item at that index or
		// the service is not known yet.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter lookup decides whether the index names a real row, so a position without an
		// item starts nothing.
		final AudioItem trackItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (trackItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// startIndex and autoplay are reset before the PLAY intent so the service starts
				// from the TRACK_INDEX extra.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				// The title view is dropped so the next setTrackTitle looks it up again.
				trackTitleView = null;
				// When not bound yet, this binds with the same intent, and onServiceConnected
				// performs the UI refresh, so refreshPlaybackUi is skipped here.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
					return;
				}
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * These hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the track
	 * index while a permission dialog or the system settings screen is open; -1 means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Second permission step for setting a system sound: when external storage write access is
	 * granted it sets the sound at once, and otherwise it asks for the permission and
	 * onRequestPermissionsResult continues.
	 */
	private void startSetAudioWithPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Both the rationale dialog and the direct request use the sound type as the request code,
		// which onRequestPermissionsResult maps back to the sound type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog runs only when the system says one should be shown, for example
			// after an earlier refusal; its OK button issues the real request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio472247.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// The request code is the requestCode argument, the same value stored in
				// pendingRequestCode above.
				ActivityCompat.requestPermissions(Audio472247.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
			// other code does nothing.
			switch (requestCode)
			{
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// The pending values are cleared once used, so a later permission result cannot reuse
			// them.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		// The pending values are cleared after every result, including codes handled by the base
		// class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * First permission step for setting a system sound: asks to open the system screen that grants
	 * this app WRITE_SETTINGS, remembering the sound type and track for onActivityResult.
	 */
	private void showWriteSettingsPrompt(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system screen that lets the user grant this package the
						// permission to change system settings.
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dev.app.amal.mahire"));
						// The result is checked in onActivityResult with canWriteSettings rather
						// than the result code.
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Distinct from the sound type codes 1 to 3 used for permission requests.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST_CODE:
			{
				if (canWriteSettings())
				{
					// Both values must still be set, since cancelling the prompt resets them to
					// -1.
					if (pendingRequestCode != -1 && pendingItemIndex != -1)
					{
						startSetAudioWithPermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
			break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hands a track to SetRingtoneService to become the ringtone, notification or alarm sound,
	 * after checking that external storage is mounted, the index is valid, the track is not a live
	 * stream and, for ringtones, that the device has telephony.
	 */
	private void setAsSound(int list_index, int type)
	{
		// The service is started only with external storage mounted; otherwise the toast names the
		// sound type and explains the problem.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem trackItem = null;
				// An index outside the playlist leaves trackItem null and shows the
				// could-not-get-item toast.
				if (playlist.isValidIndex(list_index))
				{
					trackItem = playlist.getItem(list_index);
				}
				if (trackItem != null)
				{
					// A live stream has no fixed file to use as a sound, so it is rejected with a
					// toast naming the sound type.
					if (trackItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone needs telephony; notification and alarm sounds are still
					// allowed on devices without a phone radio.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist's asset folder and the RingtoneManager type are
					// passed as extras; the outcome is broadcast as RINGTONE_SET or ERROR.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_ITEM", trackItem);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager sound type to its display string for toasts; callers here pass only
	 * the three types handled below.
	 */
	private String getSoundTypeName(final int type)
	{
		final int resId;

		switch (type)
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
				// Any other type is a caller error and throws IllegalArgumentException instead of
				// returning an empty name.
				throw new IllegalArgumentException("Invalid type: "+type);
		}

		return getString(resId);
	}

	/**
	 * Call playTrackAt() with the given index as a param.
	 * @param index The index of the track to play.
	 */
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, start nothing.
		if (index < 0)
		{
			return;
		}

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the context menu of a track: track info when the item exists, then the enabled
	 * ringtone, notification sound, alarm sound and share options.
	 * @param menu The context menu to fill.
	 * @param itemIndex The index of the selected item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemIndex)
	{
		// The item id of every entry is the track index, so onContextItemSelected reads the track
		// back from getItemId; the group id picks the action.
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem trackItem = playlist.getItem(itemIndex);

			if (trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);
				// Track info is offered only for a real item; a null item gets the generic menu
				// title instead of the track title.
				menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Groups 1 to 3 equal the permission request codes used for ringtone, notification and
			// alarm, and group 4 is share.
			if (showRingtoneOption && hasTelephony())
			{
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption)
			{
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption)
			{
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption)
			{
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int list_item = item.getItemId();

		// An item id of -1 carries no track index, so the base class handles the item.
		if (list_item == -1)
		{
			return super.onContextItemSelected(item);
		}

		final int group = item.getGroupId();

		// Groups 1 to 4 come from onCreateContextMenu; the MENU_GROUP constants cover track info
		// and the cache actions.
		switch (group)
		{
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					final AudioItem trackItem = playlist.getItem(list_item);
					if (trackItem != null)
					{
						trackItem.type.isLiveStream();

						// The item is parked in pendingTrackItem and the progress dialog is shown;
						// onPrepareDialog for that dialog starts the actual fetch.
						pendingTrackItem = trackItem;
						showDialog(DIALOG_ID_GETTING_INFO);
					}
				}
				break;

			// Ringtone, notification and alarm each need two permissions in order: WRITE_SETTINGS
			// first, through the system screen, and then external storage write access.
			case 1:
				if (showRingtoneOption)
				{
					if (canWriteSettings())
					{
						startSetAudioWithPermission(1, list_item);
					}
					else
					{
						showWriteSettingsPrompt(1, list_item);
					}
				}
				break;

			case 2:
				if (showNotificationOption)
				{
					if (canWriteSettings())
					{
						startSetAudioWithPermission(2, list_item);
					}
					else
					{
						showWriteSettingsPrompt(2, list_item);
					}
				}
				break;

			case 3:
				if (showAlarmOption)
				{
					if (canWriteSettings())
					{
						startSetAudioWithPermission(3, list_item);
					}
					else
					{
						showWriteSettingsPrompt(3, list_item);
					}
				}
				break;

			case 4:
				if (showShareOption)
				{
					final Intent shareIntent;
					final String text;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(list_item);
						if (trackItem != null)
						{
							// buildTrackLabel always wraps the label in the listening_to string;
							// the empty-text test below falls back to the theme's display name.
							text = buildTrackLabel(trackItem);

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, (text.length() > 0 ? text : getString(R.string.listening_to, PlayerTheme.getDisplayName(this, themeColor))));
						}
						else
						{
							shareIntent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						shareIntent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case MENU_GROUP_CACHE_DOWNLOAD2PLAY:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(list_item);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						// IdGenerator gives each PendingIntent its own request code, so two
						// download-and-play requests do not share one PendingIntent.
						int requestCode = IdGenerator.next();

						Playlist requestPlaylist = playlist;
						String trackTitle = trackItem.title;

						// This PLAY intent carries everything the audio service needs to play the
						// track after the download, since the activity may be gone by then: track
						// index, playlist id, manager action prefix and title.
						final Intent media_service_intent = new Intent("com.dev.app.amal.mahire.audio.action.PLAY", null, this, AudioService.class);
						media_service_intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", list_item);
						media_service_intent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
						if (requestPlaylist != null)
						{
							media_service_intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_ID", requestPlaylist.id);
						}
						media_service_intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_MANAGER_PREFIX", Audio472247_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							media_service_intent.putExtra("com.dev.app.amal.mahire.extra.TITLE", trackTitle);
						}

						// A second PendingIntent lets the audio service ask the playlist manager
						// to load the saved playlist file before playing.
						final Intent playlistIntent = Audio472247_PlaylistManager.createLoadIntent(this, "Audio472247_playlist.json");
						final int playlistRequestCode = IdGenerator.next();
						final PendingIntent playlistLoadPendingIntent =
								PendingIntent.getService(
										this,
										playlistRequestCode,
										playlistIntent,
										0);
						media_service_intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

						// The cache service fires this PendingIntent once the download finishes,
						// starting the audio service with the PLAY intent.
						final PendingIntent pendingIntent =
								PendingIntent.getService(
										this,
										requestCode,
										media_service_intent,
										0);

						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the same
							// download is requested with a start-service intent carrying the
							// autoplay PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.download(trackItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", true);
								intent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						else
						{
							// The menu item is consumed even though nothing was started.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
			}
			break;

			case MENU_GROUP_CACHE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(list_item);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						// A plain download without autoplay: queued on a bound cache service, or
						// sent as a DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(trackItem.uri);
							return true;
						}
						Intent intent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
			}
			break;

			case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; without one the choice falls through
				// and is still reported as handled.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem trackItem = playlist.getItem(list_item);
					if (trackItem != null)
					{
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
			}
			break;

			case MENU_GROUP_CACHE_PLAY:
			case MENU_GROUP_CACHE_RESUME:
			{
				// Play and resume both go through playTrackAt, which hands this playlist to the
				// service.
				playTrackAt(list_item);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case MENU_GROUP_CACHE_PLAY_PAUSE:
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the service is playing this playlist and this
					// row is its current track.
					final boolean sameTrackInSamePlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(list_item);
					if (sameTrackInSamePlaylist)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;

			case MENU_GROUP_CACHE_PLAY_STOP:
			{
				if (audioService != null && playlist != null)
				{
					final boolean sameTrackInSamePlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(list_item);
					if (sameTrackInSamePlaylist)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;

			case MENU_GROUP_CACHE_PLAY_FROM_BEGINNING:
			{
				if (audioService != null && playlist != null)
				{
					// Restarting from the beginning seeks the service to 0 when this row is
					// playing, and resets the stored cache progress for the row's URL either way
					// when the cache service is bound.
					boolean refreshList = false;

					final boolean sameTrackInSamePlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(list_item);

					if (sameTrackInSamePlaylist)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUrl(list_item), 0);
						}
						refreshList = true;
					}
					else if (audioCacheService != null)
					{
						// For a row that is not current, only the stored progress is reset, so its
						// next playback starts at 0.
						audioCacheService.setProgress2(playlist.getUrl(list_item), 0);
						refreshList = true;
					}

					// The rows are redrawn so their progress display shows the reset.
					if (refreshList)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

			case MENU_GROUP_CACHE_DELETE:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(list_item);
					if (trackItem != null)
					{
						// A bound cache service deletes directly; otherwise a DELETE intent is
						// sent to the cache service.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(trackItem.uri);
							return true;
						}
						Intent intent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", trackItem.uri);
						startService(intent);
						return true;
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled above returns true here even when its conditions blocked the action.
		return true;
	}

	// NOTE: Declarations for managed dialogs
	static final int DIALOG_ID_GETTING_INFO = 3;
	/**
	 * Managed dialog ids: DIALOG_ID_GETTING_INFO is the progress dialog shown while track info is
	 * fetched, and DIALOG_ID_TRACK_INFO is the dialog that shows the result.
	 */
	static final int DIALOG_ID_TRACK_INFO = 2;

	/**
	 * Inflated in onCreateDialog and reused, since a managed dialog is created once;
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView = null;
	/**
	 * Scroll offset of the description, restored by onPrepareDialog and reset to 0 for each new
	 * info.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched; onSaveInstanceState keeps it so the fetch restarts
	 * after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	InfoFetchTask trackLoadTask;

	/**
	 * True when url is not null and differs from lastBadHtml; onPrepareDialog fetches live stream
	 * metadata only then and otherwise shows the info without station details.
	 */
	private boolean haveBadHtml(final String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * InfoFetchTaskCallback: the fetch is over, so the task and the pending item are dropped.
	 */
	void resetTrackInfo()
	{
		trackLoadTask = null;
		pendingTrackItem = null;
	}

	/**
	 * InfoFetchTaskCallback: the new track info text is shown from its top.
	 */
	void updateTrackInfoText()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * InfoFetchTaskCallback: nothing is built ahead of showDialog, because onPrepareDialog fills
	 * the info dialog from the fields.
	 */
	void prepareTrackInfo()
	{
	}

	/**
	 * Receives the fetched info, possibly off the UI thread, clears the task fields at once and
	 * posts the dialog work to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem itemInfo, final ShoutcastInfo shoutcastInfo)
	{
		trackLoadTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_ID_GETTING_INFO);
					String shoutcastString = "";

					// Station details are used only when an info object exists and is not the one
					// returned by ShoutcastInfo.empty(); the comparison is by reference.
					if (shoutcastInfo != null && (shoutcastInfo != ShoutcastInfo.empty()))
					{
						final String NL = System.getProperty("line.separator");
						// A station name is placed after the track title with a blank line between
						// them; an empty name leaves just the title.
						trackInfoTitle = (shoutcastInfo.getName().length() > 0 ? itemInfo.title + NL + NL + shoutcastInfo.getName() : itemInfo.title);
						shoutcastString =
								getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
									   getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + NL +
									   getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + NL +
									   getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + NL +
									   getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = itemInfo.title;
					}
					// Album, artist and year are blanked on every result, so onPrepareDialog hides
					// those rows.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastString;
					trackInfoDescription = itemInfo.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog reuses the managed dialog and runs onPrepareDialog, which fills
					// it from the fields set above.
					showDialog(DIALOG_ID_TRACK_INFO);
					haveBadHtml(itemInfo.uri);
				}
			});
		}
	}

	// NOTE: Handlers for managed dialogs
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_ID_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(R.mipmap.ic_launcher)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							/**
							 * Clears the showingTrackInfo flag once the dialog is dismissed.
							 * @param dialog The current dialog box.
							 * @param whichButton The button that was clicked.
							 */
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							/**
							 * Clears the showingTrackInfo flag once the dialog is cancelled.
							 * @param dialog The current dialog box.
							 */
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_ID_GETTING_INFO:
			{
				// The indeterminate progress dialog can be cancelled by the user, which stops the
				// fetch.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling interrupts the task, clears the pending item and removes the
						// dialog, so the next showDialog creates a fresh one and onPrepareDialog
						// starts a new fetch.
						if (trackLoadTask != null)
						{
							trackLoadTask.cancel(true);
							trackLoadTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_ID_GETTING_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView textView;
		switch (id)
		{
			// Each section has a heading, a divider line and a text view; all three are shown only
			// when the section's text is not empty and are hidden otherwise.
			case DIALOG_ID_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					// An empty or missing title shows the track_has_no_title string instead.
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
					}

					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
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
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the description has been laid
							// out, restoring the saved offset, which is 0 for new info.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starts the fetch for pendingTrackItem; each task reports back through a callback
			// that ends in showTrackInfo or resetTrackInfo.
			case DIALOG_ID_GETTING_INFO:
				final AudioItem itemInfo = pendingTrackItem;
				if (itemInfo != null)
				{
					// Live streams get station metadata from their URL, unless the URL matches
					// lastBadHtml, in which case the dialog opens at once without station details.
					if (itemInfo.type.isLiveStream())
					{
						if (haveBadHtml(itemInfo.uri))
						{
							pendingTrackItem = itemInfo;
							MetadataFetchTaskCallback callback = new MetadataFetchTaskCallback(this, itemInfo);
							final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
							trackLoadTask = metadataFetchTask;
							metadataFetchTask.execute(new String[]{itemInfo.uri});
						}
						else
						{
							showTrackInfo(itemInfo, ShoutcastInfo.empty());
						}
					}
					else
					{
						// Other tracks get a callback bound to this activity and the item, and the
						// task depends on whether the track is a packaged asset or a URL.
						pendingTrackItem = itemInfo;
						InfoFetchTaskCallback callback = new InfoFetchTaskCallback(this, itemInfo);
						if (itemInfo.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackLoadTask = assetInfoTask;
							try
							{
								String path = itemInfo.uri;
								// Assets live under the playlist folder when one is set, so folder
								// "music" and URI "a.mp3" open "music/a.mp3", while an empty
								// folder opens the URI alone.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								{
									path = playlist.folder + "/" + itemInfo.uri;
								}
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// the progress dialog is removed on the UI thread before the error
								// toast.
								e.printStackTrace();
								trackLoadTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(DIALOG_ID_GETTING_INFO);
											Toast.makeText(Audio472247.this, "Sorry, track information is not available.", Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							// Any other track type has its info fetched from its URI by
							// UrlInfoTask.
							final UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
							trackLoadTask = urlInfoTask;
							urlInfoTask.execute(new String[]{itemInfo.uri});
						}
					}
				}
				else
				{
					// A restored or cleared pendingTrackItem leaves nothing to fetch, so only a
					// toast is shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								Toast.makeText(Audio472247.this, "Track information is not available at this time.", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;

			default:
				break;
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
	 * Registered in onStart for the audio service's local broadcasts and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores broadcasts while another playlist is playing. Updates the title, buttons, seek
		 * bar and blinking on state changes, the seek bar and current time on position changes,
		 * the title on now-playing text changes, and shows error messages as the title.
		 * @param context The current context.
		 * @param intent Intent sent from a broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts about another playlist are ignored entirely, so this screen's controls
			// only follow its own playlist.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.dev.app.amal.mahire.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.dev.app.amal.mahire.extra.STATE");
				intent.getIntExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant, since valueOf
				// throws for any other name.
				switch (AudioService.PlaybackState.valueOf(playerState))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// The pause button appears while still preparing, so a second tap on play
						// is not offered.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Paused leaves the position as it is and flashes the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;

					// Playing runs the full refresh, which also restarts the progress loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					default:
						break;
				}
				// The rows are redrawn after every state change so the current row's icon follows
				// the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are applied only when the seek bar is cached, which
				// refreshPlaybackUi does.
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.dev.app.amal.mahire.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dev.app.amal.mahire.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no_track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// While the service is stopped a new text blanks the title, unless the title
					// already shows no_track.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.dev.app.amal.mahire.broadcast.ERROR".equals(action))
			{
				// Service errors are shown in the title line, replacing the track name until the
				// next update.
				final String errorMessage = intent.getStringExtra("com.dev.app.amal.mahire.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces this screen's
	 * one, a missing saved playlist starts an expansion, and errors stop the spinner when
	 * expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean inSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				final Playlist.ShuffleMode shuffleMode = getShuffleModePref();

				// The loaded playlist is read from the manager's static slot, not from the
				// broadcast.
				final Playlist loadedPlaylist = Audio472247_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merging before the list refresh lets the new playlist take over the
					// service's current index and playback state when the service already plays
					// the same playlist.
					mergeIntoAudioService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());

					// The loaded playlist is written back at once, which refreshes the saved file.
					savePlaylist();

					if (inSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The controls are refreshed after the service has the new playlist, and a
					// paused service restarts the flashing time.
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
							{
								blinkController.start();
							}
						}
					}
				}
			}

			else if ("com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist exists, so the playlist is rebuilt from its sources.
				openPlaylistManager();
			}

			else if ("com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, except that the manager already saved the
				// playlist because of SAVE_AFTER_EXPANDING, and the spinner stops even when no
				// playlist came back.
				boolean onSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				final Playlist.ShuffleMode shuffleMode = getShuffleModePref();

				final Playlist loadedPlaylist = Audio472247_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeIntoAudioService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());

					if (onSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			}

			else if (!"com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The first condition is implied by the second, so this branch runs for ERROR
				// broadcasts only; only an expanding error needs the spinner stopped.
				final String statusName = intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dev.app.amal.mahire.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track and
	 * player state when the service already plays an equivalent playlist.
	 */
	private void mergeIntoAudioService(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				// The test compares with the playlist field, which the callers have already set to
				// newPlaylist; when the service holds that very object, only the playback state
				// and the hand-over below remain.
				if (!servicePlaylist.isSameInstance((Object) playlist))
				{
					// The service plays a different playlist, so it keeps it and nothing is handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is looked up in the new playlist, first as an item
					// and then by URL.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// For example, if the service plays track X at index 2 of its old list
							// and X sits at index 5 of the new one, index becomes 5; when X is
							// absent from both lookups the index stays -1.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list shows the service's playing, paused
				// or stopped state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Runs also when the service had no playlist, so a freshly bound service receives this
			// screen's list.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
	 * onStart registers a fresh one next time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Connection to the audio service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		/**
		 * Fetches the audio service when it is connected and syncs it with the playlist.
		 * @param name Component name from device.
		 * @param service The service to be bound.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// serviceBound is set before the refresh, since playTrackAt checks it to decide
			// whether to bind.
			serviceBound = true;

			// Runs first, so the controls reflect the service's existing state before any
			// automatic start.
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			// A service that already plays this playlist wins: its Playlist object, with its
			// current index and order, replaces the local one in the field and in the adapter.
			if (playlist != null)
			{
				if (audioService != null)
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, receives this screen's playlist
					// instead.
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}

					// A launch track index takes precedence over the pending start at track 0;
					// unlike refreshPlaylistView, this path does not check the service's state
					// first.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
			// The indicators follow the stored preferences once the service is known, because the
			// preference fallbacks may read the service.
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		/**
		 * Marks the audio service as unbound when the service is disconnected.
		 * @param name Component name from device.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// audioService keeps its last value, so later calls still go to the old service
			// object.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the audio cache service; on connect it selects the shared cache file and
	 * merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio472247_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Dropping the observer on disconnect leaves nothing pointing at the lost service.
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Background pass over the playlist that reconciles cache entries with the files on disk and
	 * with what the audio service is playing, returning whether any entry changed so onPostExecute
	 * can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * doInBackground and onPostExecute use this field without a null check, so it must be set
		 * before execute.
		 */
		Audio472247 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// onWifi holds NetworkUtils.isStorageAvailable(), and it gates every file
				// existence check below; haveOnlineAccess decides whether queued downloads are
				// resumed.
				final boolean onWifi = NetworkUtils.isStorageAvailable();
				final boolean haveOnlineAccess = NetworkUtils.isNetworkAvailable();
				if (activity.audioService != null)
				{
					// When another playlist plays, currentItem is an empty placeholder, and
					// matchesCurrentAudio is only acted on together with inCurrentPlaylist.
					final boolean inCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem =
							(inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					// The loop checks isCancelled on every step, so onStop's cancel ends it
					// between tracks.
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						final AudioItem trackItem = activity.playlist.getItem(index);
						if (trackItem != null)
						{
							final String url = trackItem.uri;
							boolean matchesCurrentAudio = trackItem.isSameAs(currentItem);

							if (activity.audioCacheService.hasEntry(url))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// An entry marked available stays so only when onWifi is true and
								// its cached file exists; otherwise it is marked unavailable.
								if (cacheItem.available)
								{
									if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists())
									{
									}
									else
									{
										activity.audioCacheService.setAvailable(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry not yet marked available becomes
									// available when its file exists, and otherwise is reset to
									// NONE.
									if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists())
									{
										activity.audioCacheService.setAvailable(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state is read from the cacheItem fetched above, so the
								// updates made just before do not change it here.
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are enqueued again only with network access and
								// only for downloadable tracks that are not live streams.
								if (haveOnlineAccess && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
									{
										activity.audioCacheService.enqueueDownload(trackItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
										(!inCurrentPlaylist || !matchesCurrentAudio))
								{
									// A PLAYING or STREAMING mark left on a row the service no
									// longer plays is replaced with STOPPED.
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The row the service is playing gets STREAMING or PLAYING, or PAUSED
							// while paused, whether or not it had a cache entry.
							if (inCurrentPlaylist && matchesCurrentAudio)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the file checks run, and no playback marks are
					// touched.
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						final AudioItem trackItem = activity.playlist.getItem(index);
						if (trackItem != null)
						{
							final String url = trackItem.uri;
							final boolean cached = activity.audioCacheService.hasEntry(url);

							if (cached)
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.available)
								{
									if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists())
									{
									}
									else
									{
										activity.audioCacheService.setAvailable(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists())
									{
										activity.audioCacheService.setAvailable(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean changed = (Boolean) result;
			// Cancelled runs and runs without changes leave the list alone.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Returns "audio_event", built from "Audio" in lower case.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Override and return false if top level; else, true
	 * @return Whether or not the activity is a detail activity.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio472247_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean enabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Asks the shared static parent checker whether the parent screen is reachable under the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created before the receivers are registered in onStart, which uses this instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio472247_activity_title);

		boolean gettingTrackInfo = false;

		// The player controls are inflated from a ViewStub so the buttons exist before they are
		// looked up below.
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null)
		{
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// Inflate ViewStub before get view
			musicControlStub.setInflatedId(View.NO_ID);
			View view = musicControlStub.inflate();
			if (view == null)
			{
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// All player buttons report to onClick on this activity.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// Fixed size lets RecyclerView skip relayout of the whole list when row content changes.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = PlayerTheme.resolveAccentColor(this);
		}

		// Restores what onSaveInstanceState wrote; a pending track means the info fetch must start
		// again, which is tracked in gettingTrackInfo.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent launchIntent = getIntent();

		// The launch extras are read only on a fresh start, so rotation does not autoplay again.
		if (launchIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		// The pending start at track 0 is off on every creation.
		autoPlayPending = false;
		// When the manager is already loading or expanding, its broadcast delivers the playlist
		// later, and only the flags and the spinner are set here.
		if (!Audio472247_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists come from the manager; others are built straight from the
			// resource arrays below.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio472247_track_types, R.array.Audio472247_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A track info dialog in progress or shown gets 0 as the maximum age; otherwise a
				// saved playlist up to one day old is accepted.
				final long timeout = (showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
				loadPlaylist(timeout);
			}
			else
			{
				// Same name, modes and id as openPlaylistManager uses, so the two ways of building
				// give comparable playlists.
				Playlist.PlaylistExpander listExpander = new Playlist.PlaylistExpander(this);
				listExpander.name = "Audio472247/playlist_901942_532887_472247";
				Playlist.PlaylistExpander trackExpander = listExpander.fromResources(this, R.array.Audio472247_track_files, R.array.Audio472247_track_titles,
						R.array.Audio472247_track_descriptions, R.array.Audio472247_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleModePref();
				trackExpander.repeatMode = getRepeatModePref();
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A restored screen already has these flags from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio472247_track_types, R.array.Audio472247_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the spinner, deferred until the options menu exists.
			if (Audio472247_PlaylistManager.isExpanding(this))
			{
				updateRefreshMenuItem();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once at creation.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the icon colors from the toolbar theme until onToolbarSwatchReady supplies the
		// real ones.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a pending fetch is saved; onCreate restarts it when present.
		final AudioItem pending = pendingTrackItem;
		if (pending != null)
		{
			outState.putParcelable("GettingTrackInfo", pending);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, since trackInfoScrollY is updated
		// only here.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Keeps whether the refresh spinner should start once the menu is built.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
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

		// Saving on every pause lets the list return to the same row when the screen comes back.
		savePlaylistState();

		retainingConfig = false;
	}

	/**
	 * Called when the activity becomes visible to the user.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again in case it changed while the screen was hidden.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with the START action creates the service if needed; onServiceConnected finishes
		// the setup.
		if (!serviceBound && !serviceBindRequested)
		{
			// Create a new intent to bind the service
			serviceBindRequested = true;
			Intent intent = new Intent("com.dev.app.amal.mahire.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered for its actions with the default category through
		// LocalBroadcastManager, so only broadcasts from this app arrive.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.amal.mahire.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.amal.mahire.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the service connects, this shows the idle controls.
		refreshPlaybackUi();
	}

	/**
	 * For an expandable playlist, refreshes the ads and then expands the playlist again or
	 * reloads the saved one, depending on the playlist manager status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// A playlist expanded by the manager is expanded again to refresh it, and a saved one
			// is reloaded if it is at most one day old.
			final PlaylistStatus status = Audio472247_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				openPlaylistManager();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable)
		{
			if (!Audio472247_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only a request was made also covers the case where the connection never
		// completed, since bindService already registered it.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again later; seekBar being null also stops position broadcasts
		// from being applied.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backColor, int frontColor)
	{
		if (backColor != -1)
		{
			toolbarColor = backColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(frontColor);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds the options menu: the share action when enabled and the refresh action when the
	 * playlist needs one.
	 * @param menu Collection of menu items to use.
	 * @return Whether or not to display the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Builds the options menu from audio_list_options_menu, keeping or removing the share and
		// refresh items by their flags.
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			final MenuItem shareOptionItem = menu.findItem(R.id.share);
			if (shareOptionItem != null)
			{
				shareOptionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareOptionItem != null)
				{
					shareOptionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareOptionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so the spinner methods can expand and collapse it.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshMenuItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument overload finishes the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		SubMenu subMenu;
		MenuItem menuItem;
		int menuGroup = R.id.shuffle_mode;
		if ((menuItem = menu.findItem(menuGroup)) != null)
		{
			if ((subMenu = menuItem.getSubMenu()) != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the on item.
				final int checkedItem =
				getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(checkedItem);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		menuGroup = R.id.repeat_mode;
		if ((menuItem = menu.findItem(menuGroup)) != null)
		{
			if ((subMenu = menuItem.getSubMenu()) != null)
			{
				int checkedItem = R.id.repeat_mode_off;
				switch (getRepeatModePref())
				{
					case ALL_TRACKS:
						checkedItem = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						checkedItem = R.id.repeat_mode_single;
						break;

					case OFF:
					default:
						checkedItem = R.id.repeat_mode_off;
				}
				menuItem = subMenu.findItem(checkedItem);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the player controls: play, pause, stop, previous, next, and the shuffle and
	 * repeat indicators.
	 * @param v The clicked view.
	 */
	@Override
	public void onClick(View v)
	{
		// A null view is ignored.
		if (v == null)
		{
			return;
		}

		Intent playerIntent = null;

		switch (v.getId())
		{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts the playlist's current track, or index 0 when there is no
					// playlist.
					playerIntent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playerIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
					startService(playerIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				break;

			case R.id.prev:
				// When the service plays this playlist, previous and next go to it; otherwise only
				// this screen's current track moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist())
				{
					playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist())
				{
					playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.TrackAdvance.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
				// mode.
				final Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;

			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode)
				{
					case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					}
					break;

					case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					}
					break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
			break;
		}
	}

	/**
	 * @param item MenuItem that was selected by the user.
	 * @return Whether the menu processes correctly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		boolean itemHandled = true;

		switch (id)
		{
			// This item only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
			{
				String shareMessage = "";

				// While the service has a track, the message uses its now-playing text plus the
				// URI of a shareable item; otherwise it falls back to the playlist's current track
				// label.
				if (audioService != null && audioService.hasTrack())
				{
					final String playbackString = audioService.getNowPlayingText();
					if (playbackString != null && playbackString.length() > 0 && !playbackString.equals(getString(R.string.no_track)))
					{
						shareMessage = getString(R.string.listening_to, playbackString);
					}
					final AudioItem currentAudio = audioService.getCurrentItem();
					if (currentAudio != null && currentAudio.isShareable())
					{
						if (shareMessage.length() > 0)
						{
							shareMessage += " ";
						}
						shareMessage += currentAudio.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						shareMessage = buildTrackLabel(playlist.getCurrentItem());
					}
				}

				// With no message, the share text names the player theme.
				final String text = (shareMessage.length() > 0 ?
							  shareMessage :
							  getString(R.string.listening_to, PlayerTheme.getDisplayName(this, themeColor)));

				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

				startActivity(shareIntent);
			}
			break;

			case R.id.refresh:
			{
				// The scroll position is saved first so the refreshed list returns to the same
				// row.
				savePlaylistState();
				openPlaylistManager();

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle items are also passed to the base class after the mode is applied.
				itemHandled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;

			// Repeat items change the mode only when a playlist exists; otherwise they are passed
			// to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					itemHandled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					itemHandled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					itemHandled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					final Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
				break;

			default:
				itemHandled = false;
				break;
		}

		// Returns whatever the base class reports for items this method did not handle.
		if (!itemHandled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Displays the toast corresponding to this activity to the user.
	 * @param msg The message to display in the toast.
	 */
	private void showToast(final String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Group ids 6 and 11 to 19 stay clear of groups 1 to 4, which onCreateContextMenu uses for the
	 * sound and share options.
	 */
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_CACHE_DOWNLOAD2PLAY = 11;
	private final static int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private final static int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_CACHE_PLAY = 14;
	private final static int MENU_GROUP_CACHE_RESUME = 15;
	private final static int MENU_GROUP_CACHE_PLAY_PAUSE = 16;
	private final static int MENU_GROUP_CACHE_PLAY_STOP = 17;
	private final static int MENU_GROUP_CACHE_PLAY_FROM_BEGINNING = 18;
	private final static int MENU_GROUP_CACHE_DELETE = 19;

	@Override
	protected void onDestroy()
	{
		if (trackLoadTask != null)
		{
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}

		pendingTrackItem = null;
		// The service keeps running; only this screen's reference to it is dropped.
		audioService = null;

		super.onDestroy();
	}
}
