/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus,
 * both in the volatile status field and in private shared preferences, so the static getStatus and
 * is… helpers can read progress from any ContextWrapper. A successful load or expand replaces the
 * static currentPlaylist, which the expand and save actions then read, so those two need a
 * playlist loaded earlier or set through setCurrentPlaylist. A cancel intent is acted on in
 * onStartCommand on the main thread, so it can flag a request the worker is still running.
 */
package com.dev.app.amal.mahire;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472232_PlaylistManager extends IntentService {
	
	/**
	 * Shared by actions and broadcasts; with its trailing dot removed it also names the shared
	 * preferences file that getStatus and saveStatus use.
	 */
	private static final String ACTION_PREFIX = 
		"com.dev.app.amal.mahire.Audio472232.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Every broadcast goes through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = 
		"com.dev.app.amal.mahire." + "PlaylistManager." + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = 
		"com.dev.app.amal.mahire." + "PlaylistManager." + "extra.PLAYLIST_ID";
	/**
	 * Read as a long; zero or below turns off the age check in loadPlaylist, and a load intent
	 * without it gets one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.dev.app.amal.mahire." + "PlaylistManager." + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = 
		"com.dev.app.amal.mahire." + "PlaylistManager." + "extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.dev.app.amal.mahire." + "PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of the string arrays the expand action reads; the default 0 is passed straight
	 * to getStringArray, so an expand intent needs all four.
	 */
	static final String EXTRA_FILES_RES_ID = 
		"com.dev.app.amal.mahire." + "PlaylistManager." + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"com.dev.app.amal.mahire." + "PlaylistManager." + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.dev.app.amal.mahire." + "PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.dev.app.amal.mahire." + "PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; broadcastError copies its name into error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy mark the latest one cancelled
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a cancel intent and never reset in this class, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio472232_PlaylistManager() {
		super("Audio472232_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check, so this intent loads the playlist however old its
	 * stored timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472232_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null if the loader was cancelled or failed, or if maxAge is positive and the data is
	 * too old; otherwise builds the playlist, marks it FRESH and notifies AudioService. A missing
	 * file or an I/O error also returns null, with a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taken before read, so the age is measured from when the request started, not
			// from when the read ended.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}
			Playlist playlist;
			// For example, now 10000 and timestamp 4000 give an age of 6000, which is STALE for
			// maxAge 5000 but accepted for maxAge 0.
			long age = now - loader.timestamp;
            // A positive maxAge rejects playlists older than maxAge or stamped in the future
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
            	saveStatus(PlaylistStatus.STALE);
            	return null;
            }
            playlist = loader.createPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
		} catch (FileNotFoundException e) {
			saveStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				String statusText = 
					sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				pStatus = PlaylistStatus.valueOf(statusText);
			}
		}
		return pStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename records ERROR_SAVING and sends an error
	 * broadcast without touching the file. Success records SAVED and broadcasts the filename; an
	 * IOException from write records ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is recorded before the write so that onDestroy leaves this loader running.
		saveStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			saveStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();                 
			intent.setAction(BROADCAST_PLAYLIST_SAVED);                   
			intent.addCategory(Intent.CATEGORY_DEFAULT);                  
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent); 
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so getStatus elsewhere sees the new value once this returns.
	 */
	private void saveStatus(PlaylistStatus pStatus) {
		status = pStatus;
		SharedPreferences sharedPref = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			if (sharedPrefEditor != null) {
				sharedPrefEditor.putString("STATUS", pStatus.name());
				sharedPrefEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so callers must save the failing status first for the broadcast
	 * to name it.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();                 
		intent.setAction(BROADCAST_ERROR);                   
		intent.addCategory(Intent.CATEGORY_DEFAULT);   
		intent.putExtra(EXTRA_STATUS, status.name());    
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		// The expander is cancelled even while a save is in progress.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Stored before any check, so isLoadingOrExpanding reports true while the request
			// runs.
			saveStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day; createLoadIntent always sends 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load returns, so a cancel that arrived mid-read is reported as
				// CANCELLED_LOADING even if a playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent intentBroadcast = new Intent();                 
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);                   
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);                  
							// Changed only on success, so a failed load keeps the previous
							// playlist.
							currentPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					} else {
						// Sent when loadPlaylist returned null without a cancel; EXTRA_STATUS
						// carries the status it left, such as STALE or NOT_FOUND.
						Intent intentBroadcast = new Intent();                 
						intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);                   
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);    
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());    
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding builds on currentPlaylist; if it is null the request fails as
			// ERROR_EXPANDING and the error broadcast carries no id.
			saveStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String id = null;
			if (playlist != null) {
				id = playlist.id;
			} else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off the follow-up save; a null filename with the flag set
			// still reaches savePlaylist, which records ERROR_SAVING.
			final boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			// The flag is checked once, before the resource arrays are read; a later cancel is
			// seen through expander.isCancelled.
			if (cancelled) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {        		
				if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Author and category are copied from the source playlist because the
							// expander constructor only takes id and name.
							expander.author = playlist.author;
							expander.category = playlist.category;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					} 
				}
			} 
			if (expander != null && expander.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else {
				if (expandedPlaylist != null) {
					saveStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent intentBroadcast = new Intent();                 
						intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);                   
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);                  
						// Set before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist sees the expanded playlist.
						currentPlaylist = expandedPlaylist;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					// The save runs after the expanded broadcast in the same request, so the
					// stored status moves from EXPANDED to SAVING and then on.
					if (saveAfterwards) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist records
			// ERROR_SAVING.
			saveStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
			// waits for earlier requests, so it can flag a load or expand already in progress.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
		// its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

}
