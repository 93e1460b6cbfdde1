/*
 * Loads, expands and saves one playlist in the background, handling intents one by one on the
 * IntentService worker thread. A load reads a stored file, marks it STALE if its timestamp is
 * older than the requested age, and otherwise hands the result to AudioService, the static current
 * playlist and a local broadcast. An expand builds a new playlist from four string-array resources
 * named in the intent, starting from the current playlist's id, name and description, and can
 * chain a save. CANCEL is caught in onStartCommand on the main thread, which flags the running
 * loader or expander and stops the service; the volatile fields carry that flag across threads.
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

/**
 * Runs one intent at a time on the IntentService worker thread. Each step is written to
 * SharedPreferences so getStatus() can report it from elsewhere, and each result is announced by
 * a local broadcast.
 */
public class Audio472230_PlaylistManager extends IntentService {
	/** Holds the actions that may be sent to <code>PlaylistManager</code>. */
    static final String ACTION_LOAD = "com.dev.app.amal.mahire.Audio472230.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dev.app.amal.mahire.Audio472230.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dev.app.amal.mahire.Audio472230.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dev.app.amal.mahire.Audio472230.PlaylistManager.action.CANCEL";

    /**
     * Results go out through LocalBroadcastManager with CATEGORY_DEFAULT: LOADED carries filename
     * and playlist id, EXPANDED only the id, SAVED the filename, and NOT_LOADED and ERROR the
     * status name.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.dev.app.amal.mahire.Audio472230.PlaylistManager.broadcast.ERROR";

    /**
     * These keys lack the Audio472230 segment, so they do not start with getActionPrefix().
     */
    static final String EXTRA_FILENAME = "com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.dev.app.amal.mahire.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.dev.app.amal.mahire.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is kept in this private SharedPreferences file under PREF_KEY_STATUS so code outside
     * the service can read it through getStatus().
     */
    private static final String PREFERENCE_NAME = "com.dev.app.amal.mahire.Audio472230.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Replaced on every load and save; volatile because onStartCommand and onDestroy read it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Holds the last status passed to setStatus; broadcasts read this field, while other
     * components read the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance: successful loads and expands replace it, and
     * EXPAND and SAVE start from it.
     */
    private static Playlist currentPlaylist;
   /**
    * Set only by onStartCommand on a CANCEL intent; onHandleIntent checks it after a load and
    * before an expand.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Created for each expand; onStartCommand and onDestroy call cancel() on it, and onHandleIntent
    * checks isCancelled() once expand returns.
    */
   private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio472230_PlaylistManager() {
        super("Audio472230_PlaylistManager");
    }

    /**
     * Max age 0 turns the staleness check off, whereas an intent without this extra gets the
     * one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio472230_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when read() succeeds and the age test passes; every other path
     * returns null with the reason left in status (STALE, NOT_FOUND, ERROR_LOADING), or LOADING if
     * the read ended cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before read() so the time spent opening does not count toward
                // the age.
                long currentTime = System.currentTimeMillis();
                playlistStore.read(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: maxAgeMillisecs 86,400,000 and a timestamp 25 hours old give age
                    // 90,000,000, so STALE; a timestamp in the future gives a negative age and is
                    // also STALE; maxAgeMillisecs 0 skips both tests.
                    long age = currentTime - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent runs its cancel check
                        // and sends any broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * <p>Reads the last stored playlist status.</p>
    *
    * @param context Context wrapper.
    * @return Playlist status.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
       // UNKNOWN is returned when nothing has been stored yet; valueOf throws
       // IllegalArgumentException if the stored string is not a PlaylistStatus name.
       PlaylistStatus status = PlaylistStatus.UNKNOWN;
       SharedPreferences prefs = context.getSharedPreferences(
               PREFERENCE_NAME, Context.MODE_PRIVATE);

       if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
           status = PlaylistStatus.valueOf(prefs.getString(
                   PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
       }
       return status;
   }

          /**
          	     * <p>Prefix for actions.</p>
          	     *
          	     * @return Prefix.
          	     */
          	    public static String getActionPrefix() {
          	        // Matches the start of every ACTION_* and BROADCAST_* constant, but not the
          	        // EXTRA_* keys or PREFERENCE_NAME.
          	        return "com.dev.app.amal.mahire.Audio472230.PlaylistManager.";
          	    }

          	    /**
          	     * Replaces the playlist that SAVE writes and EXPAND starts from.
          	     */
          	    static void setCurrentPlaylist(Playlist playlist) {
          	        currentPlaylist = playlist;
          	    }

     /**
      * A null playlist or a null or empty filename skips the write and falls through to
      * ERROR_SAVING; success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
      */
     private void savePlaylist(Playlist playlist, String filename) {
         boolean fail = true;
         if (playlist != null && filename != null && !"".equals(filename)) {
             setStatus(PlaylistStatus.SAVING);
             playlistStore = new Playlist.PlaylistLoader(playlist);
             if (playlistStore != null) {
                 try {
                     playlistStore.write(this, filename);
                     // Cleared only after write() returns, so an IOException leaves fail true and
                     // the error path below runs.
                     fail = false;
                     setStatus(PlaylistStatus.SAVED);
                     Intent intent = new Intent();
                     intent.setAction(BROADCAST_PLAYLIST_SAVED);
                     intent.addCategory(Intent.CATEGORY_DEFAULT);
                     intent.putExtra(EXTRA_FILENAME, filename);
                     localBroadcastManager.sendBroadcast(intent);
                 } catch (IOException ioe) {
                     ioe.printStackTrace();
                 }
             }
         }
         if (fail) {
             setStatus(PlaylistStatus.ERROR_SAVING);
             // The error broadcast carries the filename, which may be null here, and no playlist
             // id.
             broadcastError(filename, null);
         }
     }

     /**
      * The field is set first because broadcastError reads it. commit() writes synchronously, so
      * getStatus sees the new value once this returns.
      */
     private void setStatus(PlaylistStatus newStatus) {
         status = newStatus;
         SharedPreferences prefs = getSharedPreferences(
                 PREFERENCE_NAME, Context.MODE_PRIVATE);
         if (prefs != null) {
             SharedPreferences.Editor editor = prefs.edit();
             if (editor != null) {
                 editor.putString(PREF_KEY_STATUS, newStatus.name());
                 editor.commit();
             }
         }
     }

     /**
      * Null arguments are left out of the intent, so receivers must treat EXTRA_FILENAME and
      * EXTRA_PLAYLIST_ID as optional; load and save errors pass a filename, expand errors at most
      * a playlist id.
      */
     private void broadcastError(String filename, String playlistId) {
         Intent intent = new Intent();
         intent.setAction(BROADCAST_ERROR);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_STATUS, status.name());
         if (filename != null) {
             intent.putExtra(EXTRA_FILENAME, filename);
         }
         if (playlistId != null) {
             intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
         }
         localBroadcastManager.sendBroadcast(intent);
     }

     /**
     * <p>Returns the current playlist, if there is one.</p>
      *
     * @return Currently selected playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, so it reflects the last setStatus call of any service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * <p>Returns whether the stored status says the playlist is loading
     *   or expanding.</p>
     *
     * @param context Context wrapper.
     * @return Whether a playlist load or expand is taking place.
    */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

     /**
      * <p>Returns whether the stored status says the playlist is saving
      *   or expanding.</p>
      *
      * @param context Context wrapper.
      * @return Whether a playlist save or expand is taking place.
      */
     static boolean isSavingOrExpanding(ContextWrapper context) {
         PlaylistStatus status = getStatus(context);
         return (status == PlaylistStatus.SAVING
                 || status == PlaylistStatus.EXPANDING);
     }

     @Override
    public void onCreate() {
     super.onCreate();
     // IntentService calls onCreate before any intent reaches onHandleIntent, which uses this
     // manager for every broadcast.
     localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is not marked cancelled, so a write in progress is left to
        // finish; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null &&
                    (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored before the filename is checked, so a missing or empty name still
            // goes LOADING then ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel flags turns the result into CANCELLED_LOADING, even
                    // when a playlist was built.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a stale or failed
                            // load keeps the previous playlist for expand and save.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            localBroadcastManager.sendBroadcast(bcastIntent);
                        }
                    } else {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is whatever loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesArrayResId, titlesArrayResId,
                        descriptionsArrayResId, trackTypesArrayResId;
                String filename;
                boolean saveNeeded;
                // The static is read once so the whole expand works from one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // Captured before building so the cancel and error broadcasts below name the
                // playlist that was being expanded.
                final String playlistId = loadedPlaylist.id;

                // A missing extra yields resource id 0, which is passed unchanged to
                // getStringArray below.
                filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesArrayResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                descriptionsArrayResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesArrayResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                saveNeeded = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only a cancel that arrived before this point stops the expand early; later
                // cancels are seen through the expander's own flag.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {
                    if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files =
                                        res.getStringArray(filesArrayResId);
                                String[] titles =
                                        res.getStringArray(titlesArrayResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsArrayResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesArrayResId);
                                // Copies the description so the
                                // expanded playlist keeps the loaded playlist's state.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = loadedPlaylist.description;
                                // expand() receives the four arrays as read; the built playlist
                                // replaces currentPlaylist only if it is non-null and not
                                // cancelled.
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // The expander's cancel flag is checked first, so a cancel during expand wins
                // over a built playlist.
                if ((playlistExpander != null &&
                        playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent _intent = new Intent();
                        _intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        _intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before any save, and savePlaylist
                        // is given it directly.
                        currentPlaylist = expandedPlaylist;
                        _intent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(_intent);
                    }

                    // The save runs within this same intent, so its SAVED or ERROR_SAVING status
                    // follows EXPANDED after the EXPANDED broadcast has gone out.
                    if (saveNeeded) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks its arguments, so a missing playlist
                // or filename goes SAVING then ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy
        // instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, which queues it; onHandleIntent then treats
        // it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
