/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through in-process broadcasts plus a status saved in shared preferences. A
 * load reads a file through PlaylistLoader and rejects it as stale when its timestamp falls
 * outside a maximum age. On success it becomes the process-wide current playlist. An expand takes
 * that current playlist, adds tracks from four string-array resources through PlaylistExpander,
 * and can then save the result. Cancel requests are caught in onStartCommand on the main thread
 * before they queue; they flag the volatile cancelled field and the active loader or expander, and
 * the worker checks these after its steps. Other components read progress through the static
 * getStatus helpers, which reread the stored status rather than asking a service instance.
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

public class Audio472234_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in memory so broadcasts can carry its name, and volatile because the worker thread
	 * writes it while onDestroy reads it on the main thread; setStatus also mirrors it to
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy run on the main
	 * thread and cancel whichever one the worker thread is using at that moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance in the process and outlives one service run; it is
	 * set only when a load or expand broadcast reports success.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Every ACTION_ and BCAST_ name starts with this string, while the extras use EXTRA_PREFIX
	 * instead.
	 */
	private static final String PREFIX = "com.dev.app.amal.mahire.Audio472234.PlaylistManager.";
	private static final String PREFS_NAME = "com.dev.app.amal.mahire.Audio472234.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.dev.app.amal.mahire.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";
	
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	static final String BCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BCAST_ERROR = PREFIX + "broadcast.ERROR";
		
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
	public Audio472234_PlaylistManager() {
		super("Audio472234_PlaylistManager");
	}

	public static String getActionPrefix() {
        return PREFIX;
    }
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent
            	// passes 0, which turns the age check off in loadPlaylist.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			86400000L);
            	if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after the read returns, so a playlist that was
					// fully read still ends as CANCELLED_LOADING if any of the three flags is set.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// A null playlist here produces a NOT_LOADED broadcast carrying whatever
						// status loadPlaylist left, such as STALE or NOT_FOUND.
						notifyPlaylistLoaded(playlist, filename);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = getCurrentPlaylist();
            	if (playlist != null) {
	            	String playlistId = playlist.id;
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename disables saving; a null filename still reads the flag and
	                // is then rejected by savePlaylist with ERROR_SAVING.
	                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
	                		EXTRA_SAVE_AFTER_EXPANDING, false); 
	                final Playlist updatedPlaylist;
	                // A cancel that arrived before this point stops the expand before any resource
	                // arrays are read.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                    return;
	                } else {
		                if (playlist != null) {
		                	Resources resources = getResources();
							if (resources != null) {
				        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				        		if (expander != null) {
				        			String[] trackFiles = resources.getStringArray(filesResId);
				        			String[] trackTitles = resources.getStringArray(titlesResId);
				        			String[] trackDescriptions = resources.getStringArray(descriptionsResId);
				        			String[] trackTypesArray = resources.getStringArray(trackTypesResId);
				        			expander.description = playlist.description;
				        			expander.category = playlist.category;
				        			expander.author = playlist.author;
				        			updatedPlaylist = expander.expand(trackFiles, trackTitles, 
				        					trackDescriptions, trackTypesArray).build();
				        		} else {
				        			updatedPlaylist = null;
				        		}
							} else {
								updatedPlaylist = null;
							}
				        } else {
				        	updatedPlaylist = null;
				        }
	                }
	                // Checked after the build, so a cancel that lands during expand wins over a
	                // built playlist.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                } else if (updatedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
		                AudioService.onPlaylistExpanded(playlist);
	                	notifyPlaylistExpanded(updatedPlaylist);
	                	// The save runs after the EXPANDED broadcast, so the stored status then
	                	// moves on to SAVING and then SAVED or ERROR_SAVING.
	                	if (saveAfterExpanding) {
	                		savePlaylist(updatedPlaylist, filename);
	                	}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves the current static playlist; if nothing has been loaded or expanded yet,
            	// savePlaylist reports ERROR_SAVING.
            	Playlist playlist = getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or failed; in that last case the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startedMillisecs = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: the read starts at T and the file's timestamp is T - 90,000,000, so
					// the difference is 90,000,000 ms; that exceeds a one-day limit and the result
					// is STALE.
					long diffMillisecs = startedMillisecs - loader.timestamp;
					// A negative difference, meaning a timestamp later than the start of the read,
					// also counts as stale; a limit of 0 or less skips both checks.
					if (maxAgeMillisecs > 0 && (diffMillisecs < 0 || diffMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}				
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so a cancel can reach it; onDestroy leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				notifyPlaylistSaved(filename);
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
        }
	}
	  
	/**
	 * Uses commit, so the write finishes before this returns and a later getStatus call from
	 * another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
			    editor.putString(PREF_STATUS, newStatus.name());
			    editor.commit();
			}
		}
	}
	 
	private void notifyPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
		
	private void notifyPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
		    Intent intent = new Intent();
		    intent.setAction(BCAST_PLAYLIST_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before the broadcast is sent, so receivers that call
			// getCurrentPlaylist get the new one.
			setCurrentPlaylist(playlist);
		    intent.putExtra(EXTRA_FILENAME, filename);
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The status name tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
		    // ERROR_LOADING.
		    intent.putExtra(EXTRA_STATUS, status.name());
		    intent.putExtra(EXTRA_FILENAME, filename);
		    broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void notifyPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_EXPANDED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    setCurrentPlaylist(playlist);
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    broadcastManager.sendBroadcast(intent);
		}
	}
				 
	/**
	 * Every failure path reports through this single action; the status extra identifies the
	 * failure, and the filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}
	 
	@Override
	public void onCreate() {
		super.onCreate();
		// Every notify and broadcast method depends on this field; onCreate runs before any intent
		// is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		// For an IntentService, onStartCommand runs on the main thread for each start request, so
		// a cancel takes effect at once instead of waiting behind the work already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { 
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still handed on and queued, and it later reaches the empty
		// ACTION_CANCEL branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId); 
	} 

	@Override 
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled, so a write in progress
		// is not flagged when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null  && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	} 

	/**
	 * Returns UNKNOWN when nothing has been stored; stored values always come from setStatus via
	 * name(), so valueOf maps them back to a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				context.getSharedPreferences(Audio472234_PlaylistManager.PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(
				Audio472234_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					Audio472234_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The three helpers below each reread preferences on every call rather than using a cached
	 * status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio472234_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio472234_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio472234_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	 
	static Playlist getCurrentPlaylist() {	
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	
	 
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness test, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, 
		        	   null, context, Audio472234_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
}
