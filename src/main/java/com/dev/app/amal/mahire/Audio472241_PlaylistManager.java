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

/**
 * IntentService runs each queued intent one at a time on a single worker thread. onStartCommand
 * and onDestroy run on the main thread, so the fields they share with onHandleIntent are volatile.
 */
public class Audio472241_PlaylistManager extends IntentService {    
    /**
     * Current playlist as of the most recent LOAD or EXPAND, or as set through
     * {@link #setCurrentPlaylist(Playlist)}.
     */
    private static Playlist currentPlaylist = null;

    /** The action to contact playlist manager service and tell it to load the playlist file
     * passed in extra with the key {@code EXTRA_FILENAME}. */
    public static final String ACTION_LOAD_PLAYLIST =
        getActionPrefix() + "action.LOAD";
    
    /** The action to contact playlist manager service and tell it to expand the current playlist. */
    public static final String ACTION_EXPAND_PLAYLIST =
        getActionPrefix() + "action.EXPAND";
    
    /**
     * The action to contact playlist manager service and tell it to save the current playlist
     * to the file passed in extra with the key {@code EXTRA_FILENAME}. 
     */
    public static final String ACTION_SAVE_PLAYLIST =
        getActionPrefix() + "action.SAVE";

    /** The action to contact playlist manager service and tell it to cancel any current
     * playlist load, expand or save. */
    public static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    /** The action broadcast to signal that a playlist has been loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /* The action broadcast to signal that a playlist has not been loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** The action broadcast to signal that a playlist has been expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /** The action broadcast to signal that a playlist has been saved. */
    public static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /** The action broadcast to signal that a playlist load or save was not successful. */
    public static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";
    
    /** The key for the filename String to load or save a playlist to, used in
     * intent extras. */
    public static final String EXTRA_FILENAME =
        "com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME";

    /** The key for the playlist id String, used in intent extras. */
    public static final String EXTRA_PLAYLIST_ID =
        "com.dev.app.amal.mahire.PlaylistManager.extra.PLAYLIST_ID";

    /** The key for the resource ID for the files list, used in intent extras. */
    private static final String EXTRA_FILES_RES_ID =
        "com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID";

    /** The key for the resource ID for the titles list, used in intent extras. */
    private static final String EXTRA_TITLES_RES_ID =
        "com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID";

    /** The key for the resource ID for the descriptions list, in intent extras. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** The key for the resource ID for the track types list, in intent extras. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The key for flag indicating the playlist should be saved after expanding. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Optional extra key for maximum age of a playlist in milliseconds,
     * used in {@code ACTION_LOAD_PLAYLIST} intents. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** Name of SharedPreferences storage for playlist manager. */
    public static final String PLAYLIST_MANAGER_SHARED_PREFS_FILE =
        "com.dev.app.amal.mahire.Audio472241.PlaylistManager";

    /** Key for the status string in playlist manager shared preferences. */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_STATUS =
        "STATUS";

    /** Extra used in status error broadcasts. */
    public static final String EXTRA_STATUS =
        "com.dev.app.amal.mahire.PlaylistManager.extra.STATUS";
    
    /**
     * This is called from the static initializers of the action and broadcast constants above. It
     * must stay a static method that returns a constant string and does not depend on instance
     * state.
     */
    public static String getActionPrefix() {
        return "com.dev.app.amal.mahire.Audio472241.PlaylistManager.";
    }
    
    /**
     * Current status of playlist manager.
     */
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

    /**
     * Class used for loading a playlist, in case it needs to be stopped
     * before it's complete.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Class used for expanding a playlist, in case it needs to be stopped
     * before it's complete.
     */
    private volatile Playlist.PlaylistExpander expander;

    /** Flag to cancel playlist load, expand or save. */
    private volatile boolean cancelled = false;
    
    /** Local broadcast manager, set in onCreate. */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The name passed to super is used as the name of the worker thread.
     */
    public Audio472241_PlaylistManager() {
        super("Audio472241_PlaylistManager");
    }
    /**
     * Creates an intent with action {@code ACTION_LOAD_PLAYLIST}
     * and including the file name of the playlist to be loaded.
     * @param context Context of caller.
     * @param filename Filename for playlist.
     * @return An intent for loading the playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                                   context, Audio472241_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies the check
        // only when maxAge is positive. Without this extra, onHandleIntent uses its 24 hour
        // default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads playlist file and returns the loaded playlist.
     * @param filename Filename of the playlist to load.
     * @param maxAge Maximum age of the playlist before it should be considered
     *     overly stale and not loaded.
     * @return Playlist loaded or {@code null} if the playlist couldn't be loaded
     *     either due to an error or because it was too old.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        
        PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
        try {
            // Load the playlist file
            long currTimeMillis = System.currentTimeMillis();
            playlistLoader.read(this, filename);
            
            // Make sure the load wasn't cancelled or stopped.
            if (playlistLoader.isCancelled() ||
                playlistLoader.isFailed()) {
                // Don't recreate the playlist.
                return null;
            }
    
            // If the file timestamp is later than currTimeMillis, fileAge is negative, and a
            // positive maxAge then treats the playlist as stale. Example: with maxAge 86400000 and
            // a file written 90000000 ms earlier, fileAge exceeds maxAge and the result is STALE.
            long fileAge = currTimeMillis - playlistLoader.timestamp;
            
            // check playlist age if max age param passed in is positive
            if ((maxAge > 0) && 
                ((fileAge < 0) || (fileAge > maxAge))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
    
            // Recreate the playlist object
            newPlaylist = playlistLoader.createPlaylist(this);
            // FRESH is set before AudioService is told, so anything that reads the status during
            // that callback already sees the new state.
            setStatus(PlaylistStatus.FRESH);
            
            // Tell AudioService about new playlist contents
            AudioService.onPlaylistLoaded(newPlaylist);
            return newPlaylist;
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        
        // Only exceptions reach this point, and newPlaylist is still null, so the caller always
        // gets null together with NOT_FOUND or ERROR_LOADING.
        setStatus(newStatus);
        return newPlaylist;
    }
    
    /**
     * Returns current playlist manager status read from shared preferences.
     * @param context A ContextWrapper that will provide the application
     *     context to get shared preferences from.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // These static readers use shared preferences rather than the instance field, so other
        // components can query the status without a reference to the service.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PLAYLIST_MANAGER_SHARED_PREFS_FILE,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_SHARED_PREFS_STATUS)) {
                // The stored string must be a PlaylistStatus constant name, as written by
                // setStatus. Enum valueOf throws IllegalArgumentException for any other string.
                status = PlaylistStatus.valueOf(
                    prefs.getString(PLAYLIST_MANAGER_SHARED_PREFS_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
            }                        
        }
        return status;
    }  

    /**
     * Sets the current playlist.
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns true if the playlist manager status is expanding.
     * @param context A ContextWrapper that will provide the application
     *     context to get shared preferences from.
     */
    static boolean isExpanding(ContextWrapper context){
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
 
    /**
     * Returns true if the playlist manager status is loading or expanding.
     * @param context A ContextWrapper that will provide the application
     *     context to get shared preferences from.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus aStatus = getStatus(context);
        return ((aStatus == PlaylistStatus.LOADING) ||
                (aStatus == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns true if the playlist manager status is saving or expanding.
     * @param context A ContextWrapper that will provide the application
     *     context to get shared preferences from.
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus aStatus = getStatus(context);
        return ((aStatus == PlaylistStatus.SAVING) ||
                (aStatus == PlaylistStatus.EXPANDING));
    }    

    /**
     * Returns current playlist that was last loaded or expanded by playlist manager.
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    
    /**
     * Records the current manager status in shared preferences and sets the instance variable
     * {@code status}.
     * @param newStatus New status for the manager.
     */    
    private void setStatus(PlaylistStatus newStatus) {
        // Set the status instance variable first, then store it in preferences
        status = newStatus;
        // commit() writes synchronously, so getStatus in other components sees the new value as
        // soon as this returns.
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_SHARED_PREFS_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_SHARED_PREFS_STATUS,
                                 newStatus.name());
                editor.commit();
            }                        
        }
    }

    /**
     * Saves the current playlist state to a persistent file.
     * @param playlistToSave The playlist to save.
     * @param filename The filename to save the playlist in.
     */
     private void savePlaylist(Playlist playlistToSave, String filename) {
        // Make a quick sanity check.
        if ((playlistToSave == null) ||
            (filename == null) ||
            ("".equals(filename))) {
            // A null or empty filename, or a null playlist, fails before the loader is created.
            // The error broadcast then carries no playlist id.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Create the loader from the playlist to save
        Playlist.PlaylistLoader playlistSaver;
        setStatus(PlaylistStatus.SAVING);
        // The saver is stored in playlistLoader so that ACTION_CANCEL in onStartCommand can mark
        // it cancelled while the save is running.
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        playlistSaver = playlistLoader;
        
        if (playlistSaver != null) {
            try {
                playlistSaver.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio472241_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio472241_PlaylistManager.EXTRA_FILENAME,
                                         filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Broadcasts an error on loading, expanding or saving in response to
     * an Intent contacting the manager for one of the these operations.
     * It sends off a broadcast with action {@code BROADCAST_ERROR}
     * and the status is included in the extras with key EXTRA_STATUS.
     * The filename or playlist id is included in the extras with the keys
     * {@code EXTRA_FILENAME} or {@code EXTRA_PLAYLIST_ID}, respectively.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the instance field, so callers must call setStatus with the
        // failure state before calling this method.
        broadcastIntent.putExtra(EXTRA_STATUS,
                                 status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so they are delivered only to receivers
        // registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } 
 
    @Override
    public void onDestroy() {
        // While a save is in progress, the loader is not marked cancelled on destroy, so the save
        // is allowed to finish writing its file.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if ((expander != null) &&
           (expander.isRunning() ||
            expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a request that fails
                // at once first shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 86400000 ms (24 hours). createLoadIntent
                // always passes 0 instead, which turns the age check off.
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                86400000L);

                if ((filename == null) ||
                    ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxPlaylistAge);
                    
                    // receiver only interested in the playlist if it wasn't
                    // cancelled or stopped.
                    if (cancelled ||
                    	(playlistLoader != null && playlistLoader.isCancelled()) ||
                    	(expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            // individual filename or playlist id not needed
                            // here
                            broadcastError(filename, null);
                            return;
                    }
                    if (newPlaylist != null) {
                        // Tell action the playlist is loaded
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new playlist. It
                            // changes only on a successful, uncancelled load.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                     newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result here covers STALE, NOT_FOUND and ERROR_LOADING.
                        // EXTRA_STATUS tells the receiver which of these occurred.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }                
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The static field is read once into a local so that the expansion works from one
                // playlist even if setCurrentPlaylist is called meanwhile.
                final Playlist currPlaylist = currentPlaylist;
                if (currPlaylist != null) {
                    String playlistId = currPlaylist.id;
                    // Each resource id must name a string-array resource. An absent extra reads as
                    // 0, and getStringArray cannot resolve that id.
                    int filesResourceId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename =
                        intent.getStringExtra(EXTRA_FILENAME);

                    // The save is requested only when EXTRA_SAVE_AFTER_EXPANDING is set and the
                    // filename is not empty.
                    boolean saveAfterExpanding = false;
                    if (!"".equals(saveFilename)) {
                    	// check if activity wants us to save the playlist after expanding
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // Check if operation was cancelled (or service stopped).
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else if (currPlaylist != null) {
                        // Expand current playlist.
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Create a playlist expander
                            expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
                            if (expander != null) {
                                // Load the expansion.
                                 String[] expansionFiles = 
                                    resources.getStringArray(filesResourceId);
                                 String[] expansionTitles =
                                    resources.getStringArray(titlesResourceId);
                                 String[] expansionDescriptions =
                                    resources.getStringArray(descriptionsResourceId);
                                 String[] expansionTypes =
                                    resources.getStringArray(trackTypesResourceId);

                                 // Make sure the expander is in the same state as
                                 // the original playlist
                                 expander.shuffleMode =
                                     currPlaylist.shuffleMode;
                                 expander.repeatMode =
                                     currPlaylist.repeatMode;

                                 // Create the expanded playlist
                                 expandedPlaylist =
                                     expander.expand(expansionFiles,
                                                                   expansionTitles,
                                                                   expansionDescriptions,
                                                                   expansionTypes).build();
                            }
                        }
                    }
                
                    // Receiver only interested in the playlist if it wasn't
                    // cancelled or stopped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        // individual filename is not needed here
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell AudioService about new playlist contents
                        AudioService.onPlaylistExpanded(currPlaylist);
                        
                        // Tell action the playlist is expanded
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                     expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                        	// The save runs after the expanded broadcast and sets SAVING and then
                        	// SAVED or ERROR_SAVING, so the final stored status is a save status,
                        	// not EXPANDED.
                        	savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // individual filename is not needed here
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // With no current playlist there is nothing to expand. The error broadcast
                    // then carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself. It falls back to ERROR_SAVING when
                // currentPlaylist or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, 
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals((action))) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker thread is still busy with an earlier intent.
        if ((action != null) && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null) {
                // The state is set directly so that the loader's isCancelled check in loadPlaylist
                // and onHandleIntent reports the cancellation.
                playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
