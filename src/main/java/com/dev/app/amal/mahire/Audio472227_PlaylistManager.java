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
 * Manages loading saving and expanding of playlists.
 *
 * <p>
 * This service is implemented as an IntentService, meaning that starting a new
 * operation (through startService) before the current one finishes, will queue
 * up the new request rather than cancelling the current operation. By using
 * IntentService, this service will shut down when the queue is empty.
 * </p>
 *
 * <p>
 * This service provides mechanisms for monitoring its status. Certain
 * operations broadcast information when they succeed or fail. In addition, the
 * current status is constantly updated in shared preferences, and can be
 * retrieved using {@link #getStatus(ContextWrapper)}.
 *
 * </p>
 *
 */
public class Audio472227_PlaylistManager extends IntentService
{
    // IO instance for loading / saving.
    private volatile Playlist.PlaylistLoader playlistIo;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, so
     * it is volatile like playlistIo.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Cancelled flag.
    private volatile boolean cancelled;

    // Last loaded playlist.
    private static Playlist currentPlaylist;

    // Broadcast manager.
    private LocalBroadcastManager broadcastManager;

    // Current status (kept around as a member for broadcasting errors).
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Actions.

    // Start load operation.
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";

    // Start expand operation (on current playlist).
    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";

    // Start save operation (on current playlist).
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";

    // Cancel current operation (if any).
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    // Broadcasts.

    // Broadcast message that's sent after successfully loading.
    private static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    // Broadcast message that's sent when loading fails.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast message that's sent after successfully saving.
    private static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Broadcast message that is sent after expanding.
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast message that is sent when there is an error.
    private static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    // Extras

    // An extra containing a filename.
    private static final String EXTRA_FILENAME =
        "com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME";

    // An extra containing a playlist id.
    private static final String EXTRA_PLAYLIST_ID =
        "com.dev.app.amal.mahire.PlaylistManager.extra.PLAYLIST_ID";

    // Status message.
    private static final String EXTRA_STATUS =
        "com.dev.app.amal.mahire.PlaylistManager.extra.STATUS";

    // An extra containing the max age of a file (in milliseconds).
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Expand extras.
    private static final String EXTRA_FILES_RES_ID =
        "com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Has no effect when the filename extra is empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences.

    // Shared preferences IO namespace.
    private static final String PREFS_NAME =
        "com.dev.app.amal.mahire.Audio472227.PlaylistManager";

    // Status.
    private static final String STATUS = "STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any request runs, because every handler broadcasts through it.
        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never flagged as cancelled here; only a load still opening or
        // reading is. Only the loader's state is set; the worker thread is not interrupted.
        if (status != PlaylistStatus.SAVING
            && playlistIo != null
            && (playlistIo.isPending() || playlistIo.isRunning())) {
            playlistIo.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }

        if (playlistExpander != null
            && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Constructor: creates the service with a named worker thread.
     */
    public Audio472227_PlaylistManager() {
        super("Audio472227_PlaylistManager");
    }

    /**
     * Create an intent for starting the loading a playlist file.
     * @param context the context.
     * @param filename the name of a playlist file. 
     * @return the intent associated with a load command.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component, so only this service receives the request.
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audio472227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist.
     * @param filename the name of the playlist file.
     * @param maxAgeMillisecs the maximum age of the file. If the file is
     * older than <code>maxAgeMillisecs</code> then null will be returned.
     * A value of 0 or less disables this check.
     * @return the loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Initialize return value.
        Playlist rc = null;
        // Stored in the field so a cancel from onStartCommand or onDestroy reaches this loader.
        playlistIo = new Playlist.PlaylistLoader();

        if (playlistIo != null) {
            try {
                // Taken before read, so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistIo.read(this, filename);

                if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    // Check for staleness.
                    long age = now - playlistIo.timestamp;


                    // age >= 0 rejects a timestamp later than now. Example: with a limit of
                    // 86,400,000 ms (24 h), a file 25 h old (90,000,000 ms) is STALE and null is
                    // returned.
                    if (maxAgeMillisecs <= 0
                        || (age >= 0 && age <= maxAgeMillisecs)) {
                        rc = playlistIo.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(rc);
                    }
                    else {
                        // rc stays null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED carrying
                        // STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of it and the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rc;
    }

    /**
     * Return the action prefix.
     * @return the prefix for each intent action and broadcast message.
     */
    public static String getActionPrefix() {
        return "com.dev.app.amal.mahire.Audio472227.PlaylistManager.";
    }

    /**
     * Return the current status.
     *
     * This function can be used for monitoring IO operations.
     *
     * @param context the context.
     * @return the playlist status of the specified context.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returned when no status has been stored yet.
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name; setStatus always stores name().
            rc = PlaylistStatus.valueOf(
                settings.getString(
                    STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return rc;
    }

    /**
     * Return if an expand operation is in progress.
     *
     * @param context the context.
     * @return if there is an expanding operation in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return if a load or expand operation is in progress.
     *
     * @param context the context.
     * @return if there is a loading or expanding operation in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

     /**
     * Return if a save or expand operation is in progress.
     *
     * @param context the context.
     * @return if there is a saving or expanding operation in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return the last loaded playlist.
     *
     * @return the last loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives each service instance, which stops once its queue is empty.
        // Expand and save act on this value.
        return currentPlaylist;
    }

    /**
     * Set the last loaded playlist.
     *
     * @param p the new current playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Save the specified playlist under the specified filename.
     * @param playlist the playlist to save.
     * @param filename the filename for the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null
            && filename != null
            && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast it.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on rejected input or a failed write; a successful write returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status of this playlist manager instance.
     *
     * <p>
     * As its side effect this function updates the saved preference
     * status variable, making it available to any activity that can
     * access Android shared preferences.
     * </p>
     *
     * @param newStatus the new status.
     * @see #getStatus(ContextWrapper)
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences settings =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     * @param filename the name of the file or null if not applicable.
     * @param playlistId the playlist ID or null if not applicable.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers set the failure status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handle the specified request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist loadedPlaylist;

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The 24 h default (24 * 3600 * 1000 = 86,400,000 ms) applies only when the extra
                // is absent. createLoadIntent always sends 0, which turns the check off.
                long maxAge =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        24 * 3600 * 1000);

                // Load it if filename is valid.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Broadcast completion or failure.
                    if (!cancelled
                        && (playlistIo == null
                            || !playlistIo.isCancelled())
                        && (playlistExpander == null
                            || !playlistExpander.isCancelled())) {

                        if (loadedPlaylist != null) {
                            // Broadcast completion.

                            if (loadedPlaylist != null) {
                                // Broadcast result from loading.
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers calling getCurrentPlaylist
                                // get the new playlist.
                                setCurrentPlaylist(loadedPlaylist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // Broadcast failure.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, telling receivers why nothing
                            // was loaded.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // A cancellation, by the flag or by either worker, overrides whatever the
                        // load returned.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A missing or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist =
                    Audio472227_PlaylistManager.getCurrentPlaylist();

                String playlistId = null;

                // Expand playlist.
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Get resource IDs of string arrays.
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId =
                        intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);

                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get name of playlist file to write to.
                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off; a null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // Perform expansion.
                    if (cancelled) {
                        // A cancel received before expansion starts skips the work.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            playlistExpander =
                                new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name);

                            if (playlistExpander != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;

                                // Each ID defaults to 0, which is never a valid resource ID, so
                                // getStringArray throws Resources.NotFoundException unless the
                                // caller supplied all four arrays.
                                files =
                                    resources.getStringArray(filesResId);
                                titles =
                                    resources.getStringArray(titlesResId);
                                descriptions =
                                    resources.getStringArray(
                                        descriptionsResId);
                                trackTypes =
                                    resources.getStringArray(
                                        trackTypesResId);

                                // Playlist-level metadata is copied from the current playlist; the
                                // track arrays come from resources.
                                playlistExpander.author =
                                    currentPlaylist.author;
                                playlistExpander.description =
                                    currentPlaylist.description;

                                expandedPlaylist =
                                    playlistExpander
                                        .expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if expand returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist, so a later save or expand works on
                            // the expanded one.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs on this same worker thread and then sets SAVED or ERROR_SAVING,
                        // replacing EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist holds, so a save before any load ends in
                // ERROR_SAVING.
                savePlaylist(
                    getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }


    /**
     * Used to cancel the current operation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as startService is called, before the intent is queued.
        // A cancel therefore reaches the running operation instead of waiting behind it.
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistIo != null)
                playlistIo.state = Playlist.PlaylistLoader.StoreState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // stopSelf ends the service; IntentService.onDestroy quits the worker queue, so
            // requests queued behind the current one are not run.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
