/*
 * Runs each playlist manager IntentService by building it with Robolectric and calling
 * onHandleIntent on the test thread, then idles the main looper so LocalBroadcastManager delivers
 * the result broadcasts to the receiver registered in listen. A request is an intent with action
 * PREFIX + "action." + name and extras keyed by EXTRA; the outcome comes back as PREFIX +
 * "broadcast." + name, with a STATUS extra when nothing was loaded or the work was cancelled. The
 * manager keeps its current playlist and status in static state, so tests set it with
 * setCurrentPlaylist before SAVE or EXPAND and read it back after. The expand test needs a local
 * HTTP server on port 8090, and the last test reaches each screen's manager class by reflection.
 */
package com.dev.app.amal.mahire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers, through Audio472230_PlaylistManager and its screen's arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action and broadcast names carry the screen's id in this prefix.
     */
    private static final String PREFIX = "com.dev.app.amal.mahire.Audio472230.PlaylistManager.";
    /**
     * Extra keys share one prefix without the screen id, unlike actions and broadcasts.
     */
    private static final String EXTRA = "com.dev.app.amal.mahire.PlaylistManager.extra.";
    private static final String FILE = "Audio472230_playlist.json";
    private static final String ID = "com.dev.app.amal.mahire.Audio472230";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received since the last clear, in delivery order; handle clears it before every
     * request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        // Only these five outcomes are recorded; any other broadcast the manager sends is ignored.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // Runs one request as the manager's worker thread would, then delivers its broadcasts
    private Intent handle(Intent intent)
    {
        // Cleared so that the returned entry and later broadcasts.get(0) refer to this request
        // only.
        broadcasts.clear();
        Audio472230_PlaylistManager manager =
                Robolectric.buildIntentService(Audio472230_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so nothing reaches the receiver
        // before this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast is the final outcome; if none arrived this throws
        // IndexOutOfBoundsException.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Intent request(String action)
    {
        return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(),
                Audio472230_PlaylistManager.class);
    }

    @Test
    public void savesAndLoadsFreshThenStaleOrNotFound() throws Exception
    {
        Playlist saved = new Playlist.PlaylistExpander(ID, "Audio472230/playlist_1")
                .expand(new String[] {"tone1.wav", "http://localhost:8090/stream"}, new String[] {"Tone", "Live"},
                        new String[] {"", ""}, new String[] {"asset", "stream"})
                .build();
        // SAVE writes whatever setCurrentPlaylist holds; clearing it afterwards shows that LOAD
        // restores the playlist from the file.
        Audio472230_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = request("SAVE").putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(save).getAction());

        Audio472230_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audio472230_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // FRESH because the file was written moments before and this load sets no maximum age.
        assertEquals(PlaylistStatus.FRESH, Audio472230_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        Playlist playlist = Audio472230_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.size());
        // The stream type of row 1 survives the save and load.
        assertTrue(playlist.getItem(1).type.isLiveStream());

        // Sleeping 10 ms makes the file older than the 1 ms MAX_AGE_MILLISECS, so the load reports
        // STALE instead of loading.
        Thread.sleep(10);
        Intent stale = handle(request("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, not an ERROR broadcast.
        Intent missing = handle(Audio472230_PlaylistManager.createLoadIntent(context, "none.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheFeedAndSaves() throws Exception
    {
        StubWebServer server = startStubServer();
        try
        {
            // An empty playlist as the current one, which EXPAND fills from the screen's resource
            // arrays.
            Audio472230_PlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistExpander(ID, "Audio472230/playlist_1").build());
            Intent expand = request("EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio472230_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio472230_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio472230_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio472230_track_types)
                    .putExtra(EXTRA + "FILENAME", FILE)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // EXPANDED is the first broadcast and SAVED the last, because SAVE_AFTER_EXPANDING
            // chains the save.
            assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(expand).getAction());
            assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        }
        finally
        {
            // Stopped even when an assertion fails, so the port is free for the next run.
            server.stop();
        }
        Playlist expanded = Audio472230_PlaylistManager.getCurrentPlaylist();
        // four plain entries, then the feed's episodes in its place
        assertEquals("Episode 1", expanded.getItem(4).title);
        assertEquals("http://localhost:8090/audio/song1.wav", expanded.getItem(4).uri);
        // The save lands in the app's file storage under FILE.
        assertTrue(context.getFileStreamPath(FILE).isFile());
    }

    // The screen's arrays name a podcast feed on the stand-in server's port, which another test
    // run may hold for a moment
    private static StubWebServer startStubServer() throws Exception
    {
        // Retries every 100 ms for up to 300 attempts, about 30 seconds, then rethrows the
        // BindException.
        for (int attempt = 1; ; attempt++)
        {
            try
            {
                return StubWebServer.start(8090);
            }
            catch (BindException busy)
            {
                if (attempt == 300)
                    throw busy;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void cancelTurnsTheLoadAndExpandIntoCancelled()
    {
        Intent load = Audio472230_PlaylistManager.createLoadIntent(context, FILE);
        Audio472230_PlaylistManager manager =
                Robolectric.buildIntentService(Audio472230_PlaylistManager.class, load).create().get();
        // CANCEL goes through onStartCommand before the LOAD is handled, and the LOAD is expected
        // to end as CANCELLED_LOADING.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));

        // an EXPAND behind the cancel ends as cancelled, with one ERROR broadcast
        broadcasts.clear();
        Audio472230_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, "Audio472230/playlist_1").build());
        // The same instance stays cancelled, so a later EXPAND ends with exactly one ERROR
        // broadcast and no EXPANDED.
        manager.onHandleIntent(request("EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled status is also stored and readable through getStatus.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio472230_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void allTenAnswerLoadUnderTheirScreensPrefix() throws Exception
    {
        // One round per manager class, each named by its two-digit suffix.
        for (String nn : new String[] {"24", "27", "30", "32", "34", "37", "41", "47", "52", "53"})
        {
            // 472252 has no screen and keeps its own namespace
            String prefix = ("52".equals(nn) ? "com.dev.app.sample.player" : "com.dev.app.amal.mahire")
                    + ".Audio4722" + nn + ".PlaylistManager.";
            // The classes differ only by name, so the class and createLoadIntent are found by
            // reflection; setAccessible lets the call work whatever the method's access.
            Class<?> manager = Class.forName("com.dev.app.amal.mahire.Audio4722" + nn + "_PlaylistManager");
            Method createLoadIntent = manager.getDeclaredMethod("createLoadIntent", Context.class, String.class);
            createLoadIntent.setAccessible(true);
            Intent load = (Intent) createLoadIntent.invoke(null, context, "none.json");
            assertEquals(prefix + "action.LOAD", load.getAction());

            List<String> received = new ArrayList<>();
            // A new receiver per round; earlier receivers stay registered, but their filters name
            // other prefixes, so received counts only this manager's broadcast.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context c, Intent intent)
                {
                    received.add(intent.getAction());
                }
            }, filter);
            @SuppressWarnings("unchecked")
            IntentService service = Robolectric.buildIntentService((Class<IntentService>) manager, load).create().get();
            // onHandleIntent is protected on IntentService; calling it through the base class
            // method runs each subclass's override.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, load);
            shadowOf(Looper.getMainLooper()).idle();
            // nn in the message names the manager that failed.
            assertEquals(nn, 1, received.size());
        }
    }
}
