/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting
 * progress as a status kept both in a field and in private SharedPreferences, and reporting
 * results as local broadcasts. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions. A
 * successful load or expansion replaces a static playlist shared by every instance, which later
 * EXPAND and SAVE intents work on. CANCEL is caught in onStartCommand on the main thread, where it
 * sets a flag and cancels the loader or expander that the worker is using. The static status
 * checks read the persisted value, so other components can query progress without a service
 * instance.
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

public class Audio472252_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name in this class starts with this prefix; the extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix()
	{
		return ("com.dev.app.sample.player.Audio472252.PlaylistManager.");
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last setStatus of any instance,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only
	 * applies when maxAge > 0; without this extra, onHandleIntent would use 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.dev.app.sample.player.Audio472252.PlaylistManager.action.LOAD", null, context,
				Audio472252_PlaylistManager.class);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.dev.app.sample.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Replaces the shared playlist that later SAVE and EXPAND intents operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dev.app.sample.player.Audio472252.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Writes the playlist through a loader, setting SAVED and sending PLAYLIST_SAVED on success,
	 * or setting ERROR_SAVING and sending ERROR on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader is kept in the field so onDestroy can see it; while status is SAVING,
		// onDestroy leaves it alone so the write can complete.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.write(this, fileName);
			// The status is set before the broadcast, so a receiver that calls getStatus sees
			// SAVED.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.dev.app.sample.player.Audio472252.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio472252_PlaylistManager()
	{
		super("Audio472252_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, and IntentService runs onCreate before any
		// onHandleIntent, so it is always set when needed.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is cancelled by setting its state, except during a save.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}	
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();		
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent != null)
		{
	        final String action = intent.getAction();
	        if ("com.dev.app.sample.player.Audio472252.PlaylistManager.action.LOAD".equals(action))
	        {
	            // LOADING is set first, and every later outcome overwrites it.
	            setStatus(PlaylistStatus.LOADING);
	            final String fileName = intent.getStringExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME");
	            final long maxAge = intent.getLongExtra("com.dev.app.sample.player.PlaylistManager.extra.MAX_AGE_MILLISECS",
	            		86400000L);
	            if (fileName == null || "".equals(fileName))
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(fileName, null);
	    			return;
	    		}
	            Playlist loaded = loadPlaylist(fileName, maxAge);
	            // Cancellation outranks the loaded result: the shared playlist stays unchanged and
	            // ERROR carries CANCELLED_LOADING.
	            if (cancelled || (loader != null && loader.isCancelled()) ||
	            		(expander != null && expander.isCancelled()))
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(fileName, null);
	        		return;
	        	}
	            if (loaded != null)
				{
		            Intent broadcast = new Intent();
			        broadcast.setAction("com.dev.app.sample.player.Audio472252.PlaylistManager.broadcast.PLAYLIST_LOADED");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        currentPlaylist = loaded;
					broadcast.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", fileName);
			        broadcast.putExtra("com.dev.app.sample.player.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
			        broadcastManager.sendBroadcast(broadcast);
				}
			    else
			    {
			        Intent broadcast = new Intent();
			        broadcast.setAction("com.dev.app.sample.player.Audio472252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is the one loadPlaylist left, for example STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING when the loader reported failure without an
					// exception.
					broadcast.putExtra("com.dev.app.sample.player.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcast);
			    }
	        }
	        else if ("com.dev.app.sample.player.Audio472252.PlaylistManager.action.EXPAND".equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// The shared playlist is copied once, so this whole expansion uses the same
	        	// object; if there is none, the code at the end of this branch sends
	        	// ERROR_EXPANDING with no ids.
	        	final Playlist playlist = currentPlaylist;
	        	String playlistId = null;
	        	if (playlist != null)
	        	{
		        	Playlist expanded = null;
		            playlistId = playlist.id;
		        	final int filesId = intent.getIntExtra(
		            		"com.dev.app.sample.player.PlaylistManager.extra.FILES_RES_ID", 0);
		        	final int titlesId = intent.getIntExtra(
		            		"com.dev.app.sample.player.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	final int descriptionsId = intent.getIntExtra(
		            		"com.dev.app.sample.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	final int trackTypesId = intent.getIntExtra(
		            		"com.dev.app.sample.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	final String fileName = intent.getStringExtra(
		            		"com.dev.app.sample.player.PlaylistManager.extra.FILENAME");
		        	// An empty file name forces no save. A null name leaves the choice to the
		        	// extra, and savePlaylist then ends with ERROR_SAVING.
		        	final boolean saveAfterExpand = ("".equals(fileName)) ? false :
		        		intent.getBooleanExtra("com.dev.app.sample.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
		            	return;
		        	}
		        	else if (playlist != null)
		        	{
		        		Resources resources = getResources();
		        		if (resources != null)
		        		{
			        		// The expander is stored in the field so onStartCommand and onDestroy
			        		// can cancel it while expand is still running.
			        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			        		if (expander != null)
			        		{
			        			String[] files = resources.getStringArray(filesId);
			        			String[] titles = resources.getStringArray(titlesId);
			        			String[] descriptions = resources.getStringArray(descriptionsId);
			        			String[] trackTypes = resources.getStringArray(trackTypesId);
			        			// The four resource arrays are passed in the order files, titles,
			        			// descriptions, track types, and build yields the new playlist.
			        			expanded = expander.expand(
			        					files, titles, descriptions, trackTypes).build();
			        		}
		        		}
		        	}
		        	// A cancel that arrived during expand discards the result, and the error
		        	// carries the id of the original playlist.
		        	if (expander != null && expander.isCancelled())
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		        		return;
		        	}
		        	if (expanded != null)
		    		{
		        		// AudioService is told about the original playlist object before the
		        		// shared field is switched to the expanded one.
		        		setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
		            	if (expanded != null)
		    			{
		    	            Intent broadcast = new Intent();
		    		        broadcast.setAction("com.dev.app.sample.player.Audio472252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		        currentPlaylist = expanded;
		    		        broadcast.putExtra("com.dev.app.sample.player.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
		    		        broadcastManager.sendBroadcast(broadcast);
		    			}
		            	// The save comes after PLAYLIST_EXPANDED is sent, so receivers see the
		            	// expansion before the status moves on to SAVING.
		            	if (saveAfterExpand)
		            	{
			        		savePlaylist(expanded, fileName);
		            	}
		            	return;
		    		}
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistId);
		        	return;
	        	}
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);	        	
	        }
	        else if ("com.dev.app.sample.player.Audio472252.PlaylistManager.action.SAVE".equals(action))
	        {
	        	// The current shared playlist is saved; savePlaylist sets SAVING again and
	        	// validates the file name.
	        	setStatus(PlaylistStatus.SAVING);
	        	final String fileName = intent.getStringExtra(
	            		"com.dev.app.sample.player.PlaylistManager.extra.FILENAME");
	        	savePlaylist(currentPlaylist, fileName);
	    		return;
	        }
	        else if ("com.dev.app.sample.player.Audio472252.PlaylistManager.action.CANCEL".equals(action))
	        {
	        	// Cancellation is handled in onStartCommand.
	        }
	    }
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier intent. The queued CANCEL then reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.dev.app.sample.player.Audio472252.PlaylistManager.action.CANCEL".equals(action))
			{
    			// Nothing in this class clears the flag, so every LOAD and EXPAND that this
    			// instance handles afterwards also ends as cancelled.
    			cancelled = true;
    			if (loader != null)
    			{
    				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
    			}
    			if (expander != null)
    			{
        			expander.cancel();
    			}
    			stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Reads the stored playlist with a new loader and returns null, leaving the reason in the
	 * status, when the read is cancelled, fails, is stale or throws an exception.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{			
			try
			{
				// The time is taken before reading, so the time the read itself takes does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.read(this, fileName);
				if (loader.isCancelled() || loader.isFailed())
				{
	    			return result;
				}
				// Negative age means timestamp lies after now and counts as stale. Example: maxAge
				// 86400000 and timestamp 25 hours ago gives storeAge 90000000, so the result is
				// STALE and null is returned.
				final long storeAge = now - loader.timestamp;
				// A maxAge of zero or less accepts a playlist of any age.
				if (maxAge > 0 && (storeAge < 0 || storeAge > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
		    catch (FileNotFoundException e)
		    {
				// A missing file gets its own status, separate from ERROR_LOADING, which the
				// NOT_LOADED broadcast passes on.
				setStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch (IOException e)
		    {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return result;
	}
	
	/**
	 * The broadcast carries the current status name, so callers call setStatus first; the file
	 * name and id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.dev.app.sample.player.Audio472252.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dev.app.sample.player.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			broadcast.putExtra("com.dev.app.sample.player.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.dev.app.sample.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}			
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Keeps the field, used by broadcasts and onDestroy, in step with the persisted copy that the
	 * static getters read.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dev.app.sample.player.Audio472252.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call right after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * volatile, because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;	
	/**
	 * Set on the worker thread and cancelled from onStartCommand or onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL in onStartCommand and checked by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
}
