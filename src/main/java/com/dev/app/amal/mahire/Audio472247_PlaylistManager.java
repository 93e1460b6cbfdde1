/*
 * Runs playlist load, expand and save requests one at a time on a background worker, choosing the
 * work by the intent action built from getActionPrefix(). Each step records a PlaylistStatus in a
 * field and in private shared preferences, so other components can poll it through the static
 * getStatus helpers. The outcome is reported by local broadcast: loaded, not loaded, expanded,
 * saved or error. The last playlist that loaded or expanded without error is kept in a static
 * field, which EXPAND uses as its input and SAVE writes out. A CANCEL intent is caught in
 * onStartCommand, before it is queued, and flags the running loader or expander so the worker
 * reports a cancelled status.
 */
package com.dev.app.amal.mahire;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472247_PlaylistManager extends IntentService {
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preference key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";
    private static final String EXTRA_STATUS =
            "com.dev.app.amal.mahire.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dev.app.amal.mahire.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used only when a LOAD intent has no max-age extra; createLoadIntent always sets 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // one day
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            "com.dev.app.amal.mahire.Audio472247.PlaylistManager.broadcast.ERROR";


    /**
     * Holds the last value passed to setStatus; it is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; inside the service only a successful LOAD or
     * EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker; nothing in this class
     * clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel them from the main thread;
     * savePlaylist also replaces loader with a writer.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Every action string and the preferences name are built from this prefix, so changing it
     * changes what callers must send and which preferences file holds the status.
     */
    public static String getActionPrefix() {
        return "com.dev.app.amal.mahire.Audio472247.PlaylistManager.";
    }

    /**
     * The max age is set to 0, and loadPlaylist checks staleness only when the age is above 0, so
     * a file loaded through this intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio472247_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Uses the same preferences name as setStatus: the prefix without its trailing dot. Returns
     * UNKNOWN when nothing has been stored; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(STATUS)) {
            String statusString = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step recorded by any
     * instance of the service, even after it has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Audio472247_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio472247_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio472247_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    public Audio472247_PlaylistManager() {
        super("Audio472247_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation overrides the load result: even if a playlist was read, a
                    // CANCEL that arrived meanwhile produces CANCELLED_LOADING and leaves
                    // currentPlaylist unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist; receivers get its
                        // id, and the object itself is available through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; if there is none, it fails at once with ERROR_EXPANDING.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = originalPlaylist.id;
                // Each id names a string-array resource. Missing extras default to 0, and
                // getStringArray(0) throws Resources.NotFoundException, so callers must pass all
                // four ids.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty. A null filename passes
                // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // This check catches only a CANCEL that arrived before expansion began; one that
                // arrives during expand() is detected through expander.isCancelled() below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the original id and name, and the author and
                        // description are copied over, so the expanded playlist keeps the
                        // original's identity while its tracks come from the four arrays.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            expander.author = originalPlaylist.author;
                            expander.description = originalPlaylist.description;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If the playlist wasn't successfully expanded, report the error.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the original playlist, before currentPlaylist is
                    // replaced by the expanded one below.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save the expanded playlist if the intent asks for it.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Writes whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Playlist is cancelled from onStartCommand() method.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so shutdown does not mark a write
        // in progress as cancelled; a pending or running read is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending()
                || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        if ((expander != null) && (expander.isPending()
                || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Returns null unless the read succeeds and the file is fresh enough. The reason is left in
     * the status: NOT_FOUND, STALE or ERROR_LOADING, or LOADING unchanged when the loader reports
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                // Age runs from loader.timestamp to the moment the read began. With the default of
                // 86400000, a file stamped 30 hours earlier is 108000000 ms old and is STALE; a
                // timestamp after the start gives a negative age and is STALE as well.
                long elapsedMillisecs = startTime - loader.timestamp;
                if ((maxAgeMillisecs > 0) && ((elapsedMillisecs < 0) || (elapsedMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified as soon as a fresh playlist is built, before
                // onHandleIntent checks whether a cancel overrides the result.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; only a completed write broadcasts SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field for the writer lets onDestroy see it, which is why
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // This return keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows, and getStatus called elsewhere sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so callers set the failure status
     * first; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
