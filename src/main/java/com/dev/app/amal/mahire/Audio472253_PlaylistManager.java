/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Callers start it with the ACTION_ intents, and onHandleIntent sends
 * each one to loadPlaylist, the expand branch or savePlaylist. Each step records progress through
 * setStatus, which writes both the status field and a SharedPreferences entry; getStatus and the
 * is… helpers read that entry from any component. The loaded or expanded playlist is kept in a
 * static field that other code reads through getCurrentPlaylist, and it is also handed to
 * AudioService. A cancel intent is caught in onStartCommand on the main thread, which sets a flag
 * and cancels the active loader or expander; the worker checks both after each step.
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

/**
 * Runs one intent at a time on a worker thread. The status is kept both in a field and in
 * SharedPreferences, so other components can query it through getStatus without binding to the
 * service.
 */
public class Audio472253_PlaylistManager extends IntentService {
    /**
     * Each action is the shared prefix plus a suffix, and onHandleIntent and onStartCommand match
     * the full string with equals.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered inside this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED
        = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED
        = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED
        = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Package visible, unlike most extras here, because the loaded, expanded and error broadcasts
     * carry it for receivers.
     */
    static final String EXTRA_PLAYLIST_ID = "com.dev.app.amal.mahire."
            + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.dev.app.amal.mahire."
            + "PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.amal.mahire."
            + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids name string arrays read by the EXPAND branch, and each defaults to 0
     * when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.amal.mahire."
            + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.amal.mahire."
            + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.amal.mahire."
            + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.amal.mahire."
            + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.amal.mahire."
            + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds status.name() in the error and not-loaded broadcasts, so receivers can turn it back
     * into a PlaylistStatus.
     */
    static final String EXTRA_STATUS = "com.dev.app.amal.mahire." + "PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file; the status is kept in it under PREF_STATUS.
     */
    private static final String PREFERENCES_FILENAME_ROOT = "com.dev.app.amal.mahire.Audio472253.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist stays reachable after this service instance is destroyed, for as
     * long as the process lives; it is written by the LOAD and EXPAND branches and by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Replaced for each load, expand or save, so onStartCommand and onDestroy reach whichever
     * operation is current.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirrors the last value written to preferences; broadcastError reads it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Null until onCreate runs, and every broadcast goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio472253_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super(Audio472253_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that starts this service to perform action LOAD for the
     * given file, without a maximum age for the saved data.
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent with no data Uri, so it always reaches this service.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio472253_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 skips the age check; the one-day default in onHandleIntent applies only to
        // intents built without this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read is not cancelled or failed and the data is fresh
     * enough; otherwise it returns null. In the cancelled or failed case the status is left as the
     * caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // Start to load
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load Playlist data saved under filename
                long nowMillisecs = System.currentTimeMillis();
                loader.read(this, filename);
                // Check if loading was cancelled or failed
                if (loader.isCancelled()
                    || loader.isFailed()) {
                    // If so, exit
                    result = null;
                } else {
                    // Check that the saved data is not older than maxAgeMillisecs
                    long loadTimeMillisecs = nowMillisecs - loader.timestamp;
                    // With maxAgeMillisecs 86,400,000 and data saved two days earlier,
                    // loadTimeMillisecs is 172,800,000, which is greater, so the result is STALE.
                    // A timestamp in the future gives a negative age and is also STALE.
                    if ((maxAgeMillisecs > 0L)
                            && ((loadTimeMillisecs < 0L) || (loadTimeMillisecs > maxAgeMillisecs))) {
                        // If not, exit
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // If loading was successful and the data is fresh enough, load Playlist from Loader
                        result = loader.createPlaylist(this);
                        // Set to FRESH before publishing, so status readers already see it when
                        // AudioService gets the playlist.
                        setStatus(PlaylistStatus.FRESH);

                        // Publish it to player
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status from preferences rather than from a service instance, so it works while the
     * service is not running; it returns UNKNOWN if nothing was ever stored. valueOf works because
     * setStatus always stores the enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILENAME_ROOT,
                Context.MODE_PRIVATE);
        if ((pref != null)
                && (pref.contains(PREF_STATUS))) {
            String statusStr = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }

        return result;
    }

    /**
     * One prefix shared by every action and broadcast name.
     */
    public static String getActionPrefix() { return "com.dev.app.amal.mahire.Audio472253.PlaylistManager."; }

    /**
     * Replaces the shared playlist, and a later ACTION_SAVE writes whatever is stored here.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    // Save currentPlaylist to filename
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // Check preconditions
        boolean result = (currentPlaylist != null) && (filename != null) && (! "".equals(filename));
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to the ERROR_SAVING path below.
        if (result) {
            // Set again here because the expand branch calls this method directly, without going
            // through ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with a writer built from the playlist, so loader now
            // refers to this save.
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader != null) {
                // Save currentPlaylist under filename
                try {
                    loader.write(this, filename);
                    // Reached only if write returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    // Send local broadcast that playlist was saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Sends the write failure into the same ERROR_SAVING branch as a failed
                    // precondition.
                    result = false;
                }
            }
        }
        // The error broadcast carries the filename, which is null when the precondition failed on
        // it.
        if (! result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        // Save status internally
        this.status = status;

        // Save status in SharedPreferences to make it available across activities
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILENAME_ROOT,
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // The enum name is stored so that getStatus can restore it with valueOf.
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers must call setStatus before this, as
     * every call site does.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send local broadcast that an operation on the playlist failed or was cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null arguments leave the extra out entirely, and receivers then see it as absent.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the shared static playlist, which is null until a load, an expand or
     * setCurrentPlaylist stores one.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers check the stored preference, so an activity can ask without holding a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    // Service lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast path uses this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress operations
        if ((status != PlaylistStatus.SAVING)
            && (loader != null)
            && (loader.isRunning()
                || loader.isPending())) {
            // Cancels by setting the state field directly; the loader has no cancel method in use
            // here.
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if ((expander != null)
            && (expander.isRunning()
                || expander.isPending())) {
            // Cancels any expansion that is still running or pending.
            expander.cancel();
        }

        // IntentService's own onDestroy is called last, after the cancellations above are set.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that are null are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load has been requested
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the intent lacks the extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if ((filename != null)
                    && (! "".equals(filename))) {
                    // filename to load playlist from was specified
                    // Load Playlist from filename and publish it to player
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If the user cancelled load operation, exit immediately
                    if (cancelRequested
                            || (loader != null) && loader.isCancelled()
                            || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist was loaded successfully
                        // Send local broadcast that playlist was loaded and published to player
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Playlist was not loaded
                        // Send local broadcast that playlist was not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                        // LOADING when the loader reported a failure, since loadPlaylist sets
                        // nothing in that case.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // No file was specified to load playlist from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before any check, so isExpanding is true even if this branch fails at once.
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot of the static field, so the rest of this branch works on one
                // playlist even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist
                        = Audio472253_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    Resources res = null;
                    // The id is kept so that error broadcasts can name the playlist being
                    // expanded.
                    String playlistId = currentPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the save can be requested;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            ((! "".equals(filename))
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false));
                    // Expand currentPlaylist then publish it to player
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (((res = this.getResources()) != null)
                        && ((expander
                                = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name))
                            != null)) {
                        // The four arrays are passed in parallel to expand.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Metadata not held in the resource arrays is copied over from the
                        // playlist being expanded.
                        expander.description = currentPlaylist.description;
                        expander.author = currentPlaylist.author;
                        expander.category = currentPlaylist.category;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }

                    // If the user cancelled expand operation, exit immediately
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Playlist was expanded successfully
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // Send local broadcast that expanded playlist was published to player
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast
                            // is sent.
                            Audio472253_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on this same worker thread, so the status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING while this intent is
                        // being handled.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Playlist was NOT expanded successfully
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared static playlist, not one carried in the intent.
                setStatus(PlaylistStatus.SAVING);

                // Save currentPlaylist to filename
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, so a cancel takes effect at once
        // instead of waiting behind the queued work.
        if ((intent != null)
            && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel operation in progress
            cancelRequested = true; // Check in onHandleIntent()
            // Marks whichever load or save loader is current as cancelled.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Cut out early
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
