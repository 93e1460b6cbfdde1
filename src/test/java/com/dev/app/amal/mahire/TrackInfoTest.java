/*
 * Tests the app's background info tasks. AssetInfoTask and UrlInfoTask read tags through
 * Robolectric's shadow MediaMetadataRetriever, and MetadataFetchTask reads a Shoutcast status page
 * from a local HttpServer. Each test registers its data (metadata keyed by data source, or the
 * page the server returns), runs a task, waits in finish, and checks what the callback received. A
 * fresh server on a free port is created before each test and stopped after it.
 */
package com.dev.app.amal.mahire;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private HttpServer server;
    /**
     * Set by each test before fetching and read by the /7.html handler on the server's thread.
     * userAgent below records the header of the latest request.
     */
    private String page;
    private String userAgent;

    /** What a MetadataFetchTask's listener was told. */
    private static class Answer implements MetadataFetchTask.DialogListener
    {
        /**
         * Each callback fills only its own fields. The error tests expect both callbacks to have
         * run: onError, and onResult with the empty info.
         */
        ShoutcastInfo info;
        String errorUrl;
        int code;

        @Override
        public void onResult(ShoutcastInfo info)
        {
            this.info = info;
        }

        @Override
        public void onError(String url, int code)
        {
            errorUrl = url;
            this.code = code;
        }
    }

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port, and tests read it back from getAddress. Only
        // /7.html is served, so the status tests pass only if the task derives that path from the
        // /stream URL it is given.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private static void finish(InfoFetchTask<?, ?> task) throws Exception
    {
        // get waits up to 10 s for the background work and throws TimeoutException after that. The
        // listener is then reached through the main looper, so the looper is idled before any
        // assertion.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tell(DataSource source, String title, String artist, String album, String year)
    {
        // The shadow keys metadata by data source, so the task must build an equal source (same
        // descriptor, offset and length, or same URL) for these values to be found.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception
    {
        AssetFileDescriptor afd =
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio472224/tone1.wav");
        // The data source is built from the same descriptor, offset and length that the task
        // receives through execute(afd).
        tell(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
             "Tone", "Mahire", "Tones", "2020");
        TrackInfo[] got = new TrackInfo[1];

        AssetInfoTask task = new AssetInfoTask(info -> got[0] = info);
        task.execute(afd);
        finish(task);

        assertEquals("Tone", got[0].title);
        assertEquals("Mahire", got[0].artist);
        assertEquals("Tones", got[0].album);
        assertEquals("2020", got[0].year);
    }

    @Test
    public void urlTagsReachTheCallbackAndUnreadableGivesNull() throws Exception
    {
        String url = "http://localhost:8090/audio/tone1.wav";
        tell(DataSource.toDataSource(url), "Remote", "Band", "Live", "1999");
        String bad = "http://localhost:8090/audio/broken.wav";
        // Registering an exception makes setting this data source throw. The test expects the task
        // to turn that into a null result rather than skip the callback.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad),
                                                  new IllegalArgumentException("unreadable"));
        List<TrackInfo> got = new ArrayList<>();

        UrlInfoTask task = new UrlInfoTask(got::add);
        task.execute(url);
        finish(task);
        task = new UrlInfoTask(got::add);
        task.execute(bad);
        finish(task);

        // Results arrive in call order, and the unreadable URL still calls back, with null.
        assertEquals(2, got.size());
        assertEquals("Remote", got.get(0).title);
        assertEquals("Band", got.get(0).artist);
        assertEquals("Live", got.get(0).album);
        assertEquals("1999", got.get(0).year);
        assertNull(got.get(1));
    }

    private Answer fetch(String streamUrl) throws Exception
    {
        Answer answer = new Answer();
        MetadataFetchTask task = new MetadataFetchTask(answer);
        task.execute(streamUrl);
        finish(task);
        return answer;
    }

    @Test
    public void statusPageIsParsedIntoItsFields() throws Exception
    {
        // The first six fields are current listeners, status, peak, max, unique listeners and
        // bitrate (3, 1, 10, 32, 2, 128). Everything after the sixth comma is the name, so the
        // comma in "Song, live" stays in it.
        page = "<html><body>3,1,10,32,2,128,Artist - Song, live</body></html>";

        Answer answer = fetch("http://localhost:" + server.getAddress().getPort() + "/stream");

        assertNull(answer.errorUrl);
        assertEquals(3, answer.info.currentListeners);
        assertEquals(1, answer.info.status);
        assertEquals(10, answer.info.peakListeners);
        assertEquals(32, answer.info.maxListeners);
        assertEquals(2, answer.info.uniqueListeners);
        assertEquals(128, answer.info.bitrate);
        assertEquals("Artist - Song, live", answer.info.getName());
        // Checks that the fetch sends the fixed User-Agent Mozilla/5.0.
        assertEquals("Mozilla/5.0", userAgent);
    }

    @Test
    public void malformedOrUnreachablePageGivesErrorWithTheStreamUrl() throws Exception
    {
        String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
        page = "<html><body>Server is busy</body></html>";

        Answer malformed = fetch(stream);
        // After the stop, the second fetch cannot connect, which yields code -1; a page without
        // the fields yields -3.
        server.stop(0);
        Answer unreachable = fetch(stream);

        assertEquals(stream, malformed.errorUrl);
        assertEquals(-3, malformed.code);
        // assertSame requires both failures to pass the shared empty instance, not a new object.
        assertSame(ShoutcastInfo.empty(), malformed.info);
        assertEquals(stream, unreachable.errorUrl);
        assertEquals(-1, unreachable.code);
        assertSame(ShoutcastInfo.empty(), unreachable.info);
    }
}
