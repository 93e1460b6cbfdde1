/*
 * Tests AudioCacheService end to end under Robolectric. Intents go in through a ServiceController,
 * runStartedServices builds and runs each IntentService the service starts, and the service's
 * local broadcasts are recorded for assertions. A JDK HttpServer on a free port serves a full MP3
 * body, an HTML page, a 404 and a body that never ends. The map registered under audio_cache.dat
 * is cleared after each test, so no test sees another's map in memory.
 */
package com.dev.app.amal.mahire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** AudioCacheService through its intents; the services it starts are run in turn; a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String PREFIX = "com.dev.app.amal.mahire.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * 16 bytes repeated 1250 times gives 20000 bytes of known content, compared byte for byte
     * after a download.
     */
    private static final byte[] AUDIO = "0123456789abcdef".repeat(1250).getBytes();

    /**
     * Stays closed until tearDown, so trickle keeps sending; counting it down ends that handler's
     * loop.
     */
    private final CountDownLatch testDone = new CountDownLatch(1);
    /**
     * A cached pool lets the trickle handler hold a thread while other requests are still
     * answered.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps every broadcast in order of arrival; received picks the last one with a given action.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/a.mp3", exchange -> respond(exchange, 200, "audio/mpeg", AUDIO));
        server.createContext("/page.html", exchange -> respond(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "text/plain", "gone".getBytes()));
        server.createContext("/slow.mp3", this::trickle);
        server.start();

        startService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR"})
        {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // An intent matches only if all of its categories are in the filter, so intents carrying
        // CATEGORY_DEFAULT are accepted too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        // Releasing the latch ends any trickle loop before the server stops and its threads are
        // interrupted.
        testDone.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
        // Registers null under the cache file name, so the next test starts without this test's
        // map in memory.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
    }

    @Test
    public void downloadStoresFileAndSavesMap() throws Exception
    {
        String url = url("/a.mp3");
        download(url);
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.available);
        File file = new File(item.fileName);
        // The downloaded file must sit directly in the map's audio directory.
        assertEquals(new File(service.cacheMap.getAudioDir()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        Intent downloaded = received("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(item.fileName, downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertNotNull(received("SAVED"));
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // Asked again, the file is found and no download is counted: the service leaves the
        // foreground it took for the first one.
        controller.withIntent(cacheIntent("DOWNLOAD", url)).startCommand(0, 2);
        assertNotNull(received("ALREADY_IN_CACHE"));
        // The repeat request started no downloader.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndResetsEntry() throws Exception
    {
        String url = url("/a.mp3");
        download(url);
        File file = new File(service.getPath(url));
        assertTrue(file.exists());

        controller.withIntent(cacheIntent("DELETE", url)).startCommand(0, 2);
        await(() -> received("DELETED") != null);
        assertFalse(file.exists());
        CacheItem item = service.getItem(url);
        assertFalse(item.available);
        assertEquals(CacheItem.CacheState.READY, item.state);
    }

    @Test
    public void mapSurvivesSaveAndLoadInNewService() throws Exception
    {
        String url = url("/a.mp3");
        // Sets position and state directly, without any download, so the saved map holds an entry
        // that is DOWNLOADING.
        service.setProgress2(url, 1234);
        service.setStatus(url, CacheItem.CacheState.DOWNLOADING);
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        runStartedServices();
        assertNotNull(received("SAVED"));

        // As in a new process: another service, and no map left in memory.
        controller.destroy();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        startService();
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", CACHE_FILE)).startCommand(0, 1);
        runStartedServices();
        // Called only after LOAD_CACHE has run, so getItem reads from the map just loaded.
        service.setCurrentFile(CACHE_FILE);

        CacheItem item = service.getItem(url);
        assertEquals(1234, item.position);
        // A download cut off when the file was saved is queued again.
        assertEquals(CacheItem.CacheState.QUEUED, item.state);
    }

    @Test
    public void refusedTypeAndHttpErrorGiveError() throws Exception
    {
        // Each case pairs a path with text expected in the error message: the refused content
        // type, or the HTTP code.
        String[][] cases = {{"/page.html", "text/html"}, {"/missing.mp3", "404"}};
        for (String[] answer : cases)
        {
            String url = url(answer[0]);
            download(url);
            Intent error = received("ERROR");
            assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
            assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(answer[1]));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            // A failed download leaves no file at the cache path.
            assertFalse(new File(service.getPath(url)).exists());
            // Cleared so that received finds only the ERROR broadcast from the next case, never an
            // older one.
            broadcasts.clear();
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception
    {
        String url = url("/slow.mp3");
        controller.withIntent(cacheIntent("DOWNLOAD", url)).startCommand(0, 1);
        // The downloader runs on its own worker thread, as on a device.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        File part = new File(service.getPath(url) + ".part");
        // Waits until bytes are in the .part file, so the cancel reaches a download in progress.
        await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING && part.length() > 0);

        service.cancelDownload(url);
        // cancelDownload starts the downloader again, and that intent is delivered to the same
        // running instance as command 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        // Both the partial file and the final file must be gone.
        assertFalse(part.exists());
        assertFalse(new File(service.getPath(url)).exists());
        downloader.destroy();
    }

    private void startService() throws Exception
    {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile(CACHE_FILE);
        // Runs whatever the service started on creation before the test body begins.
        runStartedServices();
    }

    private void download(String url) throws Exception
    {
        controller.withIntent(cacheIntent("DOWNLOAD", url)).startCommand(0, 1);
        runStartedServices();
    }

    /** Runs each service that was started, in order, as the system would, until none is left. */
    private void runStartedServices() throws Exception
    {
        // Idling first lets services that were started from posted main-looper work enter the
        // queue before it is read.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // Each intent runs to completion on the test thread: create, handle, destroy. Anything
            // it starts is picked up on the next pass of the loop.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            idle();
        }
    }

    private Intent received(String action)
    {
        // Returns the latest broadcast with the action, or null when none arrived.
        Intent last = null;
        for (Intent intent : broadcasts)
        {
            if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction()))
            {
                last = intent;
            }
        }
        return last;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls for up to 10 seconds and idles the main looper between checks so posted work runs.
        // The final assert fails the test if the condition never held.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent cacheIntent(String action, String url)
    {
        return new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra.FROM_URI", url);
    }

    private String url(String path)
    {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length equals the body size, so the client sees a complete answer.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** A body that trickles in until the client goes away or the test ends. */
    private void trickle(HttpExchange exchange)
    {
        try (OutputStream out = exchange.getResponseBody())
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 1000000 bytes but sends 1000 every 20 ms, about 50000 a second, so the
            // download stays in progress. The loop ends when the latch is released or a write
            // fails after the client has closed.
            exchange.sendResponseHeaders(200, 1000000);
            while (testDone.getCount() > 0)
            {
                out.write(new byte[1000]);
                out.flush();
                Thread.sleep(20);
            }
        }
        catch (IOException | InterruptedException ignored)
        {
        }
    }
}
