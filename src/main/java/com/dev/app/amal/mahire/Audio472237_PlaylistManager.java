/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, driven
 * by LOAD, EXPAND and SAVE intents, while CANCEL is acted on at once in onStartCommand. Each step
 * writes a PlaylistStatus both to a field and to SharedPreferences, so the static getStatus
 * helpers can read progress from any context. Results go out as local broadcasts that carry the
 * filename, the playlist id or the status name. The loaded or expanded playlist lives in a static
 * field that EXPAND and SAVE read, so they depend on an earlier LOAD or setCurrentPlaylist.
 * Cancellation marks the active loader or expander, and onHandleIntent checks this after the work
 * returns.
 */
package com.dev.app.amal.mahire;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472237_PlaylistManager extends IntentService {
	
	/**
	 * Name of the preferences file that holds the status under the key "STATUS"; plus a dot, it is
	 * also the prefix of every action and broadcast action name below.
	 */
	private static final String PREFERENCES_NAME = "com.dev.app.amal.mahire.Audio472237.PlaylistManager";
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcasts copy its name into STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance of this service and outlives each one while the
	 * process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on each load or save and kept in a field so that onStartCommand and onDestroy can
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent; nothing in this class resets it, so it stays set for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public static final String LOAD_ACTION = "com.dev.app.amal.mahire.Audio472237.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.dev.app.amal.mahire.Audio472237.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.dev.app.amal.mahire.Audio472237.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.dev.app.amal.mahire.Audio472237.PlaylistManager.action.CANCEL";
	/**
	 * Resource IDs of the four string arrays an EXPAND needs; each defaults to 0 when absent,
	 * which is not a valid resource ID.
	 */
	public static final String FILES_RES_ID_EXTRA = "com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILENAME_EXTRA = "com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS_EXTRA = "com.dev.app.amal.mahire.PlaylistManager.extra.STATUS";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String PLAYLIST_LOADED_ACTION = "com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_ACTION = "com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = "com.dev.app.amal.mahire.Audio472237.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_ID_EXTRA = "com.dev.app.amal.mahire.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
	 * extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio472237_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return loadIntent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return PREFERENCES_NAME + ".";
	}
	
	/**
	 * Reads the persisted status, or UNKNOWN if none is stored; setStatus only stores name()
	 * values, so valueOf always gets a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPreferences = ctxWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (playlistPreferences != null
				&& playlistPreferences.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(playlistPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));		
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus playlistStatus = getStatus(ctxWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the last status written to preferences, which persists after the service
	 * has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus playlistStatus = getStatus(ctxWrapper);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus playlistStatus = getStatus(ctxWrapper);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus; // update instance
		SharedPreferences playlistPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (playlistPreferences != null) {
			SharedPreferences.Editor playlistPreferencesEditor = playlistPreferences.edit();
			if (playlistPreferencesEditor != null) {
				playlistPreferencesEditor.putString("STATUS", playlistStatus.name());
				playlistPreferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Returns a playlist only if the read was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * status left unchanged when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
        	try {
        		// Captured before the read, so the file's age is measured from the start of the
        		// load.
        		long loadTime = System.currentTimeMillis();
        		playlistStore.read(this, filename);
        		if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
        			// Example: maxAge 86400000, loadTime 1000000000 and timestamp 900000000 give
        			// an age of 100000000, more than 86400000, so STALE; a timestamp later than
        			// loadTime makes the age negative, which is also treated as stale.
        			long fileAgeMilliSecs = loadTime - playlistStore.timestamp;
        			if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs))
        				setStatus(PlaylistStatus.STALE);
        			else {
		                playlist = playlistStore.createPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                // AudioService hears about the playlist before onHandleIntent sends
		                // PLAYLIST_LOADED_ACTION.
		                AudioService.onPlaylistLoaded(playlist);
        			}
        		}
        	} catch (FileNotFoundException fnfe) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING; on success the
	 * method returns early, so the final two lines run only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
            	return;
            try {
	            playlistStore.write(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            Intent playlistSavedIntent = new Intent();
	            playlistSavedIntent.setAction(PLAYLIST_SAVED_ACTION);
	            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            playlistSavedIntent.putExtra(FILENAME_EXTRA, filename);
	            localBroadcastManager.sendBroadcast(playlistSavedIntent);
	            return;
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status field, so every caller sets the error status first; filename and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		if (playlistID != null)
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		localBroadcastManager.sendBroadcast(errorIntent);		
	}

	public Audio472237_PlaylistManager() {
		// The string passed to IntentService names its worker thread.
		super("Audio472237_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, since every result path broadcasts through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is under way, so a write in
		// progress is left to finish; an active expander is always cancelled.
		if (status != PlaylistStatus.SAVING &&
			playlistStore != null && 
			((playlistStore.isPending() || playlistStore.isRunning()))) {
			playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// NOTE: No need to be thread-safe because onHandleIntent() doesn't run simultaneously
	@Override
	protected void onHandleIntent(Intent intent) {
		// Handles one queued intent at a time; each branch ends with exactly one broadcast, except
		// that an expand with save sends a second one for the save.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing or empty filename falls through to ERROR_LOADING below.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000); // 1 day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can come from the flag, the loader or an expander left from an
					// earlier EXPAND on this instance; any of them turns the result into
					// CANCELLED_LOADING.
					if (!cancelled &&
						(playlistStore == null || !playlistStore.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PLAYLIST_LOADED_ACTION);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(FILENAME_EXTRA, filename);
							playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							localBroadcastManager.sendBroadcast(playlistLoadedIntent);							
							return;
						}
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader failed without an exception.
						playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						playlistNotLoadedIntent.putExtra(FILENAME_EXTRA, filename);
						localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
						return;
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the shared static playlist; when it is null, the error broadcast
				// carries no id.
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				if (playlist != null) {
					String playlistID = playlist.id;
					int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
												  intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Starts from the current playlist's id and name, then copies its
							// description, author and category before expanding.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast; any save happens afterwards, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						currentPlaylist = newPlaylist;
						playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
						localBroadcastManager.sendBroadcast(playlistExpandedIntent);
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist is at this moment; when it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancellation here to avoid waiting for service intent queue to clear
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
