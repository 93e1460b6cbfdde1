/*
 * Exercises Playlist and AudioItem directly: saving and reading back through PlaylistLoader,
 * building from resource arrays, the play-order rules of advance and previous under each repeat
 * and shuffle mode, item kinds and parceling, and podcast feed expansion. plain builds four rows
 * that need no network, while the feed tests start a JDK HttpServer on a free port through serve,
 * which keeps it in server so stopServer can close it after each test. The cancel test holds a
 * response open with two latches, so that cancel arrives while the expander is still reading the
 * feed on another thread.
 */
package com.dev.app.amal.mahire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by serve; stays null in tests without a feed.
     */
    private HttpServer server;

    @After
    public void stopServer()
    {
        // A delay of 0 stops the server without waiting for open exchanges.
        if (server != null)
            server.stop(0);
    }

    // Four plain entries: an asset, two remote files and a stream
    private static Playlist plain()
    {
        // The part of the name before the slash becomes the playlist's folder, "Audio472253" here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner.Screen", "Audio472253/playlist_1");
        // "unknown" is no known type token; audioItemKinds shows that such a row becomes FILE.
        return expander.expand(new String[] {"a.wav", "http://localhost/b.wav", "http://localhost/c.wav", "http://localhost/s"},
                new String[] {"A", "B", "C", "S"}, new String[] {"", "", "", ""},
                new String[] {"asset", "file", "unknown", "stream"}).build();
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception
    {
        Playlist saved = plain();
        // Every field set away from its default, so the round trip checks each one.
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.getItem(1).artist = "Artist";
        saved.setCurrentIndex(2);
        saved.shuffle();
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        writer.write(context, "test_playlist.json");
        // write stamps the file, and the reader must report the same timestamp.
        assertTrue(writer.timestamp > 0);

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.read(context, "test_playlist.json");
        assertFalse(reader.isFailed());
        assertEquals(writer.timestamp, reader.timestamp);
        // createPlaylist builds a new instance, so the checks below compare content, not identity.
        Playlist loaded = reader.createPlaylist(context);
        assertTrue(loaded.hasSameOrder(saved));
        assertTrue(loaded.isSamePlaylist(saved));
        assertFalse(loaded.isSameInstance(saved));
        assertEquals("Audio472253", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
        assertEquals("C", loaded.getCurrentItem().title);
        // Rows are found by URL, so the check does not depend on row positions.
        assertEquals("Artist", loaded.getItem(loaded.indexOfUrl("http://localhost/b.wav")).artist);
        assertEquals(AudioItem.Type.STREAM, loaded.getItem(loaded.indexOfUrl("http://localhost/s")).type);
    }

    @Test
    public void missingFileIsNotFound()
    {
        // A missing file throws FileNotFoundException from read instead of marking the loader
        // failed.
        assertThrows(FileNotFoundException.class,
                () -> new Playlist.PlaylistLoader().read(context, "no_such_playlist.json"));
    }

    @Test
    public void resourceBuilderAndEmptySeed()
    {
        String[] files = context.getResources().getStringArray(R.array.Audio472253_track_files);
        // True because the type array names at least one entry that needs expanding.
        assertTrue(Playlist.isExpandable(context, R.array.Audio472253_track_types, R.array.Audio472253_track_files));
        // Titles are no type tokens: every entry counts as a plain file
        assertFalse(Playlist.isExpandable(context, R.array.Audio472253_track_titles, R.array.Audio472253_track_files));

        // This expander starts without a name, so name is set before fromResources builds the
        // rows.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio472253/playlist_1";
        Playlist playlist = expander.fromResources(context, R.array.Audio472253_track_files,
                R.array.Audio472253_track_titles, R.array.Audio472253_track_descriptions,
                R.array.Audio472253_track_types).build();
        assertEquals(files.length, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        // A non-empty playlist starts at row 0; the empty one below starts at -1 with no current
        // item.
        assertEquals(0, playlist.getCurrentIndex());

        // Building with no entries still returns a playlist, unlike a failed feed, which gives
        // null.
        Playlist empty = new Playlist.PlaylistExpander(context).build();
        assertNotNull(empty);
        assertEquals(0, empty.size());
        assertEquals(-1, empty.getCurrentIndex());
        assertNull(empty.getCurrentItem());
    }

    @Test
    public void playOrderRules()
    {
        Playlist p = plain();
        p.setCurrentIndex(3);
        assertFalse(p.advance(Playlist.TrackAdvance.AUTOMATIC));      // OFF: the end stops playback
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(3);
        assertTrue(p.advance(Playlist.TrackAdvance.MANUAL));          // the user's next wraps
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());                                      // OFF: stays on the first
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK: the automatic advance stays on row 0, while a manual next still moves to row
        // 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.TrackAdvance.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS: previous from row 0 wraps to row 3, and the automatic advance from row 3
        // wraps to row 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        // Shuffle: the shown order stays, every other track follows the current one, and
        // previous goes back along the same play order; with shuffle off next is the next row
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        AudioItem shownFirst = p.getItem(0);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // shuffle keeps the current row at 2.
        assertEquals(2, p.getCurrentIndex());
        assertTrue(shownFirst.isSameAs(p.getItem(0)));
        Set<Integer> played = new HashSet<>();
        p.advance(Playlist.TrackAdvance.MANUAL);
        int second = p.getCurrentIndex();
        // Stops at -1, the end with repeat OFF, or at a repeated row; the set must be exactly {0,
        // 1, 3}, so each other row plays once and row 2 is not replayed.
        while (p.getCurrentIndex() != -1 && played.add(p.getCurrentIndex()))
            p.advance(Playlist.TrackAdvance.AUTOMATIC);
        assertEquals(Set.of(0, 1, 3), played);
        // From the first track after row 2, previous returns to row 2 along the play order.
        p.setCurrentIndex(second);
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // With SEQUENTIAL, next from row 2 is row 3 again.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.advance(Playlist.TrackAdvance.MANUAL);
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void audioItemKinds()
    {
        Playlist p = plain();
        AudioItem asset = p.getItem(0), file = p.getItem(1), stream = p.getItem(3);
        assertEquals(AudioItem.Type.FILE, p.getItem(2).type);         // unknown token
        // An asset is neither downloadable nor shareable, a remote file is both, and a stream is
        // shareable only.
        assertFalse(asset.isDownloadable() || asset.isShareable());
        assertTrue(file.isDownloadable() && file.isShareable());
        assertTrue(stream.type.isLiveStream() && stream.isShareable() && !stream.isDownloadable());
        // areSame accepts null on either side; two nulls count as the same.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(file, null) || file.isSameAs(AudioItem.empty()));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(stream, 0);
        // The read must start where the write began, so the position is reset to 0.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameAs(stream));
    }

    private String serve(String path, int code, String body, CountDownLatch requested, CountDownLatch release)
            throws Exception
    {
        // Port 0 lets the system choose a free port; the returned URL carries the real one.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(path, exchange ->
        {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A held body goes chunked (0) and never ends until released
            exchange.sendResponseHeaders(code, requested == null ? bytes.length : 0);
            try (OutputStream out = exchange.getResponseBody())
            {
                // The body is written before waiting, so the client has received part of the feed
                // when requested counts down.
                out.write(bytes);
                out.flush();
                if (requested != null)
                {
                    requested.countDown();
                    // Waits at most 5 seconds, so a handler is never held forever if release is
                    // not counted down.
                    release.await(5, TimeUnit.SECONDS);
                }
            }
            catch (Exception e)
            {
                // the client went away
            }
        });
        server.start();
        // The URL uses the bound port, found from the server's address.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static Playlist.PlaylistExpander expandFeed(String url)
    {
        // An asset row, then a podcast row that expansion replaces with the feed's episodes.
        return new Playlist.PlaylistExpander("owner", "Audio472253/p").expand(
                new String[] {"x.wav", url}, new String[] {"X", "Feed"}, new String[] {"", ""},
                new String[] {"asset", "podcast"});
    }

    @Test
    public void expandsPodcastFeed() throws Exception
    {
        // The first item has both a title and an itunes:title; the expected title is the plain
        // one, "One", and its enclosure URL becomes the row's URL.
        String feed = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Show</title>"
                + "<item><title>One</title><itunes:title>Other</itunes:title><description>First</description>"
                + "<enclosure url=\"http://localhost/1.wav\" type=\"audio/x-wav\"/></item>"
                + "<item><title>Two</title><enclosure url=\"http://localhost/2.wav\" type=\"audio/x-wav\"/></item>"
                + "</channel></rss>";
        String url = serve("/feed.xml", 200, feed, null, null);
        Playlist p = expandFeed(url).build();
        // 3 rows: the asset plus the feed's two episodes in place of the feed row.
        assertEquals(3, p.size());
        assertEquals("x.wav", p.getUrl(0));
        assertEquals("One", p.getItem(1).title);
        assertEquals("First", p.getItem(1).description);
        assertEquals(AudioItem.Type.FILE, p.getItem(1).type);
        assertEquals("http://localhost/2.wav", p.getUrl(2));
    }

    @Test
    public void failingFeedBuildsNothing() throws Exception
    {
        String url = serve("/feed.xml", 500, "error", null, null);
        // With HTTP 500 build returns null rather than a playlist without the feed's rows.
        assertNull(expandFeed(url).build());
    }

    @Test
    public void cancelStopsExpansion() throws Exception
    {
        // requested fires once part of the body is sent; release lets the server's handler finish.
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        String url = serve("/feed.xml", 200, "<rss><channel><item><title>One</title>", requested, release);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Audio472253/p");
        Thread worker = new Thread(() -> expandFeed(url, expander));
        worker.start();
        // Waits until part of the body has arrived, so cancel comes while the worker is still
        // reading.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        expander.cancel();
        // release is counted down only after the join, so the worker can only have ended through
        // cancel, not by reaching the end of the body.
        worker.join(5000);
        release.countDown();
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        // After cancel, build returns null even though expand was called.
        assertNull(expander.build());
    }

    private static void expandFeed(String url, Playlist.PlaylistExpander expander)
    {
        // expand's result is not used; the test checks the outcome through the same expander.
        expander.expand(new String[] {url}, new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"});
    }
}
