/*
 * Drives AudioService under Robolectric by sending it start commands the way the screen and
 * notification buttons would, then advancing the main looper so the shadow media player's prepare
 * and completion callbacks run. setUp gives every source a one-second duration, records each
 * STATE_CHANGED broadcast into states, and reaches the service through the binder's serviceRef, so
 * commands and assertions use the same instance. Each test hands a playlist to setPlaylist before
 * its first play command, then checks playback state, the current item and the order of broadcast
 * states. forgetCache clears the static cache map registration after each test, so a
 * downloaded-file mapping from one test cannot make another test's remote tracks local.
 */
package com.dev.app.amal.mahire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Owner id given to every PlaylistExpander here; the PLAY intent in
     * playAfterDownloadLoadsItsPlaylistFirst carries the same value as PLAYLIST_ID.
     */
    private static final String ID = "com.dev.app.amal.mahire.Audio472230";
    /**
     * Key prefix for every extra the service reads or broadcasts, for example EXTRA +
     * "TRACK_INDEX" and EXTRA + "STATE".
     */
    private static final String EXTRA = "com.dev.app.amal.mahire.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every state the service has broadcast since setUp, in order; tests compare its toString, so
     * one extra or missing broadcast fails the assertion.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp()
    {
        // What the device's decoder would report for any source: one second of audio
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A filter that lacks a category rejects any intent carrying that category, so
        // CATEGORY_DEFAULT is added next to the action.
        IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                // Only the STATE extra is kept, so the list reads like [Preparing, Playing].
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
        Intent start = new Intent("com.dev.app.amal.mahire.audio.action.START", null, context, AudioService.class);
        // create() runs onCreate only, so the START intent never reaches onStartCommand; commands
        // arrive later through send.
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // as the screens reach it
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
    }

    @After
    public void forgetCache()
    {
        // Unregisters the map that bundledAndDownloadedTracksAreNotStreamed installs under this
        // name; without it later tests in the same process would still see it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    // Remote files, as after expansion
    private static Playlist playlist(int size)
    {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++)
        {
            // Each row gets a distinct URL, track0.wav to track{size-1}.wav, and the "file" type,
            // so a played row streams until a cached copy is registered.
            files[i] = "http://localhost:8090/audio/track" + i + ".wav";
            // Titles follow the row index, so "Track 1" from getNowPlayingText identifies row 1.
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander(ID, "Audio472230/playlist_1").expand(files, titles, descriptions, types).build();
    }

    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves TRACK_INDEX out, for pause, next, previous and stop, which act
        // on the current track.
        if (index >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        // Calling onStartCommand directly runs the command on this instance at once; flags 0 and
        // start id 1 are used for every call.
        service.onStartCommand(intent, 0, 1);
        // A zero-length idle runs the main-looper work already due, such as the prepared callback,
        // before the caller asserts.
        idle(Duration.ZERO);
    }

    private static void idle(Duration time)
    {
        // idleFor moves the main looper's clock forward by time and runs every task that falls
        // due; 1100 ms passes the one-second track end, so its completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void playsPausesSkipsAndStops()
    {
        Playlist list = playlist(3);
        service.setPlaylist(list);
        // Starting row 1 of 3 goes through Preparing and then Playing, each broadcast once.
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("[Preparing, Playing]", states.toString());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.hasTrack() && service.isStreaming());
        // 1000 ms is the duration from the media info provider installed in setUp.
        assertEquals(1000, service.getDuration());
        // Playback moves the service into the foreground under notification id 4722.
        assertEquals(4722, shadowOf(service).getLastForegroundNotificationId());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // the play button on the paused track resumes it
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());

        // Next from row 1 reaches row 2, previous returns to row 1, and playback goes on across
        // both skips.
        send(service.getNextAction(), -1);
        assertSame(list.getItem(2), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        assertSame(list.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Stop clears the current item and leaves the foreground, so hasTrack is false and
        // getCurrentItem is null.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatDecidesTheTrackAfterTheEnd()
    {
        Playlist list = playlist(2);
        service.setPlaylist(list);
        // With ONE_TRACK the end of row 0 prepares row 0 again, which yields the second Preparing
        // and Playing pair.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        idle(Duration.ofMillis(1100));
        assertSame(list.getItem(0), service.getCurrentItem());
        assertEquals("[Preparing, Playing, Preparing, Playing]", states.toString());

        // ALL_TRACKS: next from row 0 reaches row 1, the last row, and its end wraps back to row
        // 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        idle(Duration.ofMillis(1100));
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // OFF: next reaches the last row and its end stops playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getNextAction(), -1);
        idle(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffledPlaylistPlaysInItsShuffledOrder()
    {
        Playlist list = playlist(5);
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            order.add(list.getItem(i).title);
        // Shuffling changes the play order only; the rows keep their positions.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // the play order, walked from the first row; the rows keep their order
        List<String> expected = new ArrayList<>();
        // advance returns false after the last track of the play order when repeat is OFF, so
        // expected holds every title once; the walk leaves the index at -1, hence the reset to row
        // 0 below.
        for (boolean more = true; more; more = list.advance(Playlist.TrackAdvance.AUTOMATIC))
            expected.add(list.getCurrentItem().title);
        list.setCurrentIndex(0);
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        List<String> played = new ArrayList<>();
        // Each 1100 ms idle ends the one-second track and the service moves on automatically;
        // after the last one it stops and the loop ends.
        while (service.isPlaying())
        {
            played.add(service.getNowPlayingText());
            idle(Duration.ofMillis(1100));
        }
        assertEquals(expected, played);
        // All five titles were played, not only the five entries in some order.
        assertTrue(played.containsAll(order));
    }

    @Test
    public void playAfterDownloadLoadsItsPlaylistFirst() throws Exception
    {
        Playlist saved = playlist(3);
        // Writes the playlist file the load intent names, so the manager has something to read.
        new Playlist.PlaylistLoader(saved).write(context, "Audio472230_playlist.json");
        Intent load = Audio472230_PlaylistManager.createLoadIntent(context, "Audio472230_playlist.json");
        // The service holds no playlist yet, so this PLAY intent carries the manager's action
        // prefix and a PendingIntent that loads the playlist first.
        Intent play = new Intent("com.dev.app.amal.mahire.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio472230_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Track 2")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        assertEquals("Track 2", service.getNowPlayingText());
        // The title comes from the TITLE extra at once, while playback waits for the load.
        assertTrue(service.isStopped());

        // the manager runs the load the service sent
        Intent sent = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // Runs the manager's work on the test thread; the zero idle that follows delivers its
        // loaded broadcast, after which the service starts row 2.
        Robolectric.buildIntentService(Audio472230_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        idle(Duration.ZERO);
        assertTrue(service.isPlaying());
        // Compared by uri, since the loaded playlist is a new instance read from the file, not
        // saved.
        assertEquals(saved.getItem(2).uri, service.getCurrentItem().uri);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void bundledAndDownloadedTracksAreNotStreamed() throws Exception
    {
        // Row 0 is an asset, a file bundled under the playlist's folder, and row 1 a remote file.
        Playlist list = new Playlist.PlaylistExpander(ID, "Audio472230/playlist_1")
                .expand(new String[] {"tone1.wav", "http://localhost:8090/audio/song1.wav"}, new String[] {"Tone", "Song"},
                        new String[] {"", ""}, new String[] {"asset", "file"})
                .build();
        service.setPlaylist(list);
        // the asset Audio472230/tone1.wav
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        File file = new File(context.getCacheDir(), "song1.wav");
        // createNewFile must create the file here; a leftover file from elsewhere fails the
        // assertion.
        assertTrue(file.createNewFile());
        // Maps row 1's uri to the local file with DOWNLOADED status; registered under
        // audio_cache.dat, the service plays that copy instead of the remote URL.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(list.getItem(1).uri, file.getPath());
        cache.setStatus(list.getItem(1).uri, CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        send(service.getNextAction(), -1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }
}
