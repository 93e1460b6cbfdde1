/*
 * Runs playback on the main thread: onStartCommand maps action intents to play, pause, stop and
 * skip, and bound screens call the public getters and setters. A track starts by releasing the old
 * MediaPlayer and building a new one. Its source is chosen (packaged asset, downloaded file from
 * the offline cache, or the remote URI) and it is prepared asynchronously. The player callbacks
 * ignore any player that is no longer current. Every state change goes through setState, which
 * mirrors the state into the shared playlist, broadcasts it and updates the notification.
 */
package com.dev.app.amal.mahire;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer: bundled assets, remote files and live streams, or
 * the local file of a track the offline cache holds as downloaded. The screens bind it (START),
 * drive it with action intents and follow it through local broadcasts; a notification with the
 * controls shows while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    // States the screens parse with valueOf() and store with name(): keep these exact names
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.dev.app.amal.mahire.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dev.app.amal.mahire.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dev.app.amal.mahire.audio.action.STOP";
    private static final String ACTION_NEXT = "com.dev.app.amal.mahire.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.dev.app.amal.mahire.audio.action.PREVIOUS";
    private static final String EXTRA = "com.dev.app.amal.mahire.extra.";
    private static final String BROADCAST = "com.dev.app.amal.mahire.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 4722;
    // The cache file the screens make current in AudioCacheService
    private static final String CACHE_FILE = "audio_cache.dat";

    // The running service, for the statics the playlist managers call on their worker thread
    private static volatile AudioService running;

    /** Track index to start when a playlist being loaded arrives; the screens reset it to 0. */
    public volatile int startIndex;

    /**
     * The statics post to this main-looper handler so playlist changes run on the same thread as
     * onStartCommand and the player callbacks.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    // Read by the screens' cache sync tasks on their own thread
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Guards every query to the player, which is only valid after onPrepared; releasePlayer clears
     * it before the player goes away.
     */
    private volatile boolean prepared;
    private volatile boolean streaming;
    private String nowPlayingText = "";
    // A PLAY that waits for its playlist to be loaded: the playlist's id, and whether it still may
    // start (the screens turn that off when they hand over a list of their own)
    private String pendingPlaylistId;
    private boolean autoPlay;

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; creating an existing channel again changes
        // nothing, so each onCreate may do it.
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Published last, once handler and broadcastManager exist; the statics read it once into a
        // local so a concurrent clear cannot cause a call on null.
        running = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared first, so a playlistLoaded already queued on the handler sees running != this
        // and does nothing.
        running = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing beyond the return value.
        String action = (intent == null) ? null : intent.getAction();
        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            skip(true);
        else if (ACTION_PREVIOUS.equals(action))
            skip(false);
        // NOT_STICKY: if the process is killed the system does not recreate the service until
        // something starts it again.
        return START_NOT_STICKY;
    }

    ////
    // Statics for the playlist managers (worker thread; nothing happens when no service runs)
    ////

    /** A manager loaded a saved playlist: a PLAY that waits for it starts now. */
    public static void onPlaylistLoaded(Playlist loaded)
    {
        AudioService service = running;
        if (service != null && loaded != null)
        {
            // Posted because managers call from a worker thread, so the switch happens on the main
            // thread, in order with the player callbacks.
            service.handler.post(() -> service.playlistLoaded(loaded));
        }
    }

    /**
     * A manager expanded a playlist; the argument is the list before expansion. A stopped service
     * holding that very list lets go of it, its tracks being outdated: the screen hands over the
     * expanded one.
     */
    public static void onPlaylistExpanded(Playlist source)
    {
        AudioService service = running;
        if (service != null && source != null)
        {
            service.handler.post(() ->
            {
                // Identity comparison: an equal list that is another object is kept, and a playing
                // or paused service always keeps its list.
                if (service.state == PlaybackState.Stopped && service.playlist == source)
                    service.playlist = null;
            });
        }
    }

    private void playlistLoaded(Playlist loaded)
    {
        // Example: PLAY asked for "a.B", which is now pending; a loaded list with id "a.B" plays
        // startIndex unless setAutoPlay(false) or onDestroy came first, while any other id is
        // ignored.
        if (running == this && autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId))
        {
            pendingPlaylistId = null;
            autoPlay = false;
            playlist = loaded;
            play(startIndex);
        }
    }

    ////
    // What the screens call
    ////

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Adopts the list without starting playback; the current track plays on. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    /** Milliseconds into the current track, or -1. */
    public int getPosition()
    {
        // player is never null while prepared is true, since releasePlayer clears the flag before
        // releasing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in milliseconds, or -1 if unknown. */
    public int getDuration()
    {
        int duration = prepared ? player.getDuration() : -1;
        // A reported length of zero or less becomes -1.
        return (duration > 0) ? duration : -1;
    }

    public void seekTo(int position)
    {
        if (prepared)
        {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            // The broadcast carries the requested position; the player finishes seeking on its own
            // afterwards.
            broadcastManager.sendBroadcast(intent);
        }
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded, so duration, position and title can be read. */
    public boolean hasTrack()
    {
        // False while a track is still preparing, even though currentItem is already set.
        return prepared && currentItem != null;
    }

    /** The current track comes over the network, not from a bundled or downloaded file. */
    public boolean isStreaming()
    {
        return streaming && currentItem != null;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist list = playlist;
        return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist list = playlist;
        return (list != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** The next track at the end of this one follows the mode (Playlist.advance). */
    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        Playlist list = playlist;
        // With no list the mode is not stored anywhere.
        if (list != null)
            list.repeatMode = repeatMode;
    }

    /** Off: a PLAY waiting for its playlist to be loaded does not start. */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    ////
    // Playback
    ////

    private void handlePlay(Intent intent)
    {
        // Without an index extra, the first track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        Playlist list = playlist;
        // Deferred only when the intent names a playlist and how to load it, and the held list is
        // absent or another one. Example: holding "a.X", a PLAY for "a.Y" waits for the load,
        // while one for "a.X" plays at once.
        if (playlistId != null && loadIntent != null && (list == null || !playlistId.equals(list.id)))
        {
            // Sent after a download, maybe with the screen gone: have the playlist's manager load
            // it, and play the track when it arrives (onPlaylistLoaded)
            pendingPlaylistId = playlistId;
            startIndex = index;
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            // The title shows only when idle, so it never replaces the text of a track that is
            // playing or paused.
            if (title != null && state == PlaybackState.Stopped)
                setNowPlayingText(title);
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // A cancelled load intent clears the wait, so nothing plays.
                pendingPlaylistId = null;
                autoPlay = false;
            }
            return;
        }
        play(index);
    }

    private void play(int index)
    {
        Playlist list = playlist;
        AudioItem item = (list == null) ? null : list.getItem(index);
        // No list, or no item at the index, leaves everything as it is.
        if (item == null)
            return;
        // The track already loaded goes on; paused, it resumes
        if (state != PlaybackState.Stopped && index == list.getCurrentIndex() && AudioItem.areSame(item, currentItem))
        {
            if (state == PlaybackState.Paused)
                resume();
            return;
        }
        // Stored before starting so the notification's PLAY action and the screens read the new
        // index.
        list.setCurrentIndex(index);
        startTrack(item);
    }

    private void startTrack(AudioItem item)
    {
        // Releasing clears prepared and replaces player, so callbacks from the old player fail
        // their mp != player tests.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(describe(item));
        // Screens learn of the new track before preparing ends, so they can show it while it
        // loads.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        try
        {
            // The catch below takes RuntimeException too, covering the IllegalStateException and
            // IllegalArgumentException that setDataSource and prepareAsync may throw.
            setSource(item);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            fail(item);
            // Returning skips setState(Preparing), which would otherwise undo the Stopped that
            // fail just set.
            return;
        }
        // Set after prepareAsync; onPrepared arrives through the main looper after this method
        // ends, so it finds Preparing, or Paused if a pause came first.
        setState(PlaybackState.Preparing);
    }

    private void setSource(AudioItem item) throws IOException
    {
        streaming = false;
        if (item.isAsset())
        {
            Playlist list = playlist;
            AssetFileDescriptor fd = getAssets().openFd(item.assetPath((list == null) ? null : list.folder));
            try
            {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            finally
            {
                // The descriptor is closed as soon as setDataSource returns, or if it throws.
                fd.close();
            }
            return;
        }
        String file = downloadedFile(item);
        // Only a track without a usable downloaded file counts as streaming.
        streaming = (file == null);
        player.setDataSource(streaming ? item.uri : file);
    }

    // The local file of a track the offline cache holds as downloaded, or null
    private static String downloadedFile(AudioItem item)
    {
        // No map registered under the file name means the cache is not loaded, and the track
        // streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache == null || !cache.isDownloaded(item.uri))
            return null;
        String path = cache.getPath(item.uri);
        // The file must still exist on disk; a deleted download falls back to the remote URI.
        return (!TextUtils.isEmpty(path) && new File(path).isFile()) ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player)
            return;
        // Set even when paused, so resume can start the player directly.
        prepared = true;
        // A pause while preparing keeps the track paused
        if (state == PlaybackState.Preparing)
        {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;
        // Repeat and the play order (shuffled or not) decide the next track
        Playlist list = playlist;
        // When advance reports no next track, stop releases everything and stops the service.
        if (list != null && list.advance(Playlist.TrackAdvance.AUTOMATIC))
            startTrack(list.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
            fail(currentItem);
        // true tells MediaPlayer the error is handled, so it does not also call onCompletion.
        return true;
    }

    private void pause()
    {
        // While preparing only the state changes: onPrepared then finds Paused and does not start
        // the player.
        if (state == PlaybackState.Playing)
            player.pause();
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
            setState(PlaybackState.Paused);
    }

    private void resume()
    {
        if (prepared)
        {
            player.start();
            setState(PlaybackState.Playing);
        }
        else
        {
            // Not yet prepared: back to Preparing, so onPrepared starts playback when it arrives.
            setState(PlaybackState.Preparing);
        }
    }

    // Next or previous track of the play order; a stopped service only moves the current index
    private void skip(boolean next)
    {
        Playlist list = playlist;
        if (list == null)
            return;
        boolean moved = next ? list.advance(Playlist.TrackAdvance.MANUAL) : list.previous();
        // When the list cannot move, playback stops; a stopped service builds no player, it only
        // moves the index and tells the screens.
        if (!moved)
            stop();
        else if (state != PlaybackState.Stopped)
            startTrack(list.getCurrentItem());
        else
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; bound screens keep the service alive until they unbind.
        stopSelf();
    }

    private void fail(AudioItem item)
    {
        // The message uses the item passed in, read before stop clears currentItem; screens get
        // STATE_CHANGED Stopped before this ERROR.
        String message = getString(R.string.audio_cannot_play, describe(item));
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        // Cleared before release so no query reaches a released player.
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private static String describe(AudioItem item)
    {
        if (item == null)
            return "";
        // A track without a title is described by its uri.
        return TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }

    ////
    // State, broadcasts and the notification
    ////

    private void setState(PlaybackState newState)
    {
        state = newState;
        Playlist current = playlist;
        if (current != null)
        {
            // the screens' rows show the playing mark from the playlist they share with the service
            current.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // Foreground while a track plays or prepares; paused, the notification stays but may be
    // dismissed; stopped, it goes
    private void updateNotification()
    {
        if (state == PlaybackState.Stopped)
        {
            // stopForeground(true) also removes the notification.
            stopForeground(true);
            return;
        }
        Notification notification = buildNotification();
        if (state == PlaybackState.Paused)
        {
            // Leaving the foreground keeps the notification, then notify replaces it with the
            // paused one, which is not ongoing and can be swiped away.
            stopForeground(false);
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
        }
        else
        {
            // Calling startForeground again with the same id also refreshes the shown
            // notification.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification()
    {
        // Preparing counts as playing: pause button and an ongoing notification.
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(playing)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.control_previous),
                        actionIntent(ACTION_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.control_pause : R.string.control_play),
                        actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.control_next),
                        actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop),
                        actionIntent(ACTION_STOP));
        // A tap reopens the playlist's screen, whose class name is the playlist id
        Playlist list = playlist;
        if (list != null && list.id != null)
        {
            // Only lists with an id get a tap action; the opened screen receives the
            // fromNotification extra.
            Intent open = new Intent().setClassName(this, list.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on every rebuild.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action)
    {
        // The actions differ, so each button gets its own PendingIntent despite the shared request
        // code 0.
        Intent intent = new Intent(action, null, this, AudioService.class);
        if (ACTION_PLAY.equals(action) && playlist != null)
            intent.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
