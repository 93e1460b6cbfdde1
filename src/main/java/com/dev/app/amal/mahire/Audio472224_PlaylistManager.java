/*
 * Background service that loads, expands and saves one shared playlist, handling LOAD, EXPAND and
 * SAVE intents one at a time on the IntentService worker thread. The static currentPlaylist links
 * the actions: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE work on whatever it
 * holds. Each step records a PlaylistStatus both in a field and under the "STATUS" key of private
 * shared preferences, which the static getters read from other components. Results go out as local
 * broadcasts, and CANCEL is acted on in onStartCommand on the main thread, since queued work would
 * otherwise run before it.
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

public class Audio472224_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist outlives any one service instance and is shared with callers of
   * setCurrentPlaylist and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile; it
   * is never reset, so any later LOAD or EXPAND handled by the same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Holds the most recent loader, whether it reads or writes, so a cancel reaches whichever job is
   * current.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio472224_PlaylistManager()
  {
    super("Audio472224_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent for this service; a max age of 0 turns the age check in
   * loadPlaylist off, whereas a LOAD intent without this extra gets one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.dev.app.amal.mahire.Audio472224.PlaylistManager.action.LOAD", null, context, Audio472224_PlaylistManager.class);
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Action and broadcast names start with this prefix; extra keys do not, as they lack the
   * Audio472224 segment.
   */
  public static String getActionPrefix()
  {
    return "com.dev.app.amal.mahire.Audio472224.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  // The status is persisted in shared preferences so it can be queried from outside the service.
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    // Defaults to UNKNOWN when the preferences or the key are absent; stored strings come only
    // from setStatus via name(), so valueOf maps them back to the enum.
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.dev.app.amal.mahire.Audio472224.PlaylistManager", MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    // EXPANDING counts as busy here and also as loading in isLoadingOrExpanding.
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  // Returns null when the file is missing, unreadable, cancelled or older than maxAgeMillis (if positive).
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // Stored in the field before reading starts so onStartCommand or onDestroy can mark it
    // cancelled mid-read.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus playlistStatus;
      try
      {
        // The clock is read before the file, so time spent reading does not count toward the age.
        long now = System.currentTimeMillis();
        this.loader.read(this, fileName);
        // This path leaves the status as the caller set it, LOADING.
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
          return null;
        // Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms old, age exceeds
        // the limit, so STALE; a timestamp ahead of now gives a negative age, also STALE;
        // maxAgeMillis 0 skips the check.
        long age = now - this.loader.timestamp;
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.createPlaylist(this);
        // FRESH is set and AudioService notified before onHandleIntent sends PLAYLIST_LOADED.
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        playlistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        playlistStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only after an exception, after which the method returns null.
      setStatus(playlistStatus);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
    // broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader with one wrapping the playlist, so CANCEL targets the write; onDestroy
      // does not mark it cancelled while status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached on invalid input or an IOException from the write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Updates the field, then commits to shared preferences synchronously so a getStatus call right
   * afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.dev.app.amal.mahire.Audio472224.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends an ERROR broadcast carrying the current status name so receivers can tell causes apart;
   * a null file name or playlist id is left out of the intent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast manager must exist before any intent is handled, and onCreate runs before the
    // first onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A pending or running load is marked cancelled on destroy, but a loader writing during SAVING
    // is left unmarked.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
    // An expander still pending or running is cancelled as well.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.dev.app.amal.mahire.Audio472224.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is recorded before validation so getStatus reports it at once.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME");
        // A missing extra means a one-day limit; createLoadIntent always passes 0.
        long maxAgeMillis = intent.getLongExtra("com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation by flag, loader or expander wins even over a loaded playlist: status
          // becomes CANCELLED_LOADING and currentPlaylist keeps its old value.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // On the load path currentPlaylist changes only here, after a non-cancelled
                // success.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
            }
            else
            {
              // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
              // loader reported failure.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              notLoadedIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", fileName);
              this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
      }
      else if ("com.dev.app.amal.mahire.Audio472224.PlaylistManager.action.EXPAND".equals(action))
      {
        // Works on whatever currentPlaylist holds, from an earlier LOAD, EXPAND or
        // setCurrentPlaylist.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          int saveAfterExpanding = 0;
          // The four resource ids select parallel string arrays that are handed together to the
          // expander.
          int filesResId = intent.getIntExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME");
          // Saving is requested only when SAVE_AFTER_EXPANDING is true and the name is not empty;
          // a null name passes this test and is then rejected by savePlaylist with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = 1;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Kept in the field so CANCEL or onDestroy can stop the expansion.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Cancellation is checked after expand returns, so a cancelled result is dropped and
          // currentPlaylist stays the source.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the source playlist; currentPlaylist becomes the expanded one
            // only in the block below.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
            if (saveAfterExpanding != 0)
              savePlaylist(expandedPlaylist, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist, the error broadcast carries neither file name nor playlist
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.dev.app.amal.mahire.Audio472224.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again for valid input, or ERROR_SAVING for a null playlist or
        // name.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.dev.app.amal.mahire.Audio472224.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancel requests are handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, ahead of the worker queue, so CANCEL takes
   * effect while earlier work is still running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.dev.app.amal.mahire.Audio472224.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The flag, the loader state and the expander are all marked, so the checks in
      // onHandleIntent see the cancel through any of the three.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // Still passed to the superclass, so the CANCEL intent is queued like the others and then
    // ignored by onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
