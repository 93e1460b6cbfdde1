/*
 * Playlist keeps the tracks in shown order and a current index into them. While shuffle is on, it
 * also keeps a separate play order of shown indexes; advance() and previous() move through
 * positions in that order and map them back with positionOf and trackAt. PlaylistExpander gathers
 * AudioItems from string arrays, fetching RSS feeds for podcast entries, and build() copies them
 * into a new Playlist whose first track is current. PlaylistLoader turns a Playlist into JSON in a
 * private file and back: read() must succeed before createPlaylist(), and write() needs the
 * constructor that takes a playlist. Both helpers keep a volatile state that another thread may
 * read.
 */
package com.dev.app.amal.mahire;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen in the order shown, with a current track and the shuffle / repeat modes.
 * While shuffle is on, next and previous follow a shuffled play order; the shown order stays.
 * Built by PlaylistExpander (from the screen's arrays, expanding podcast feeds) or by
 * PlaylistLoader (from the JSON file a manager saved).
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** How the expander treats expandable entries: AUTOMATIC fetches them in expand(). */
    public enum ExpandMode
    {
        AUTOMATIC
    }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum TrackAdvance
    {
        MANUAL, AUTOMATIC
    }

    /** Owner screen's class name. */
    public String id;
    /** Storage key "AudioNNNNNN/playlist_..."; its part before '/' is the folder. */
    public String name;
    /** Assets sub-folder of the bundled tracks. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String category;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; every path that sets it leaves either -1 or a valid index.
     */
    private int currentIndex = -1;
    /** Shown indexes in shuffled play order; made again when it no longer fits the tracks. */
    private final List<Integer> playOrder = new ArrayList<>();
    /**
     * One Random is shared by all playlists, so each shuffle draws a fresh order.
     */
    private static final Random random = new Random();

    Playlist()
    {
    }

    /** True if any entry of the screen's arrays is a podcast feed, to be expanded by the manager. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only up to the shorter array's length is scanned, so extra entries in either array are
        // ignored.
        for (int i = 0; i < Math.min(types.length, files.length); i++)
        {
            // Looks only at the type tokens; files is read just for its length.
            if (AudioItem.Type.fromToken(types[i]) == AudioItem.Type.PODCAST)
                return true;
        }
        return false;
    }

    /** Kept for its callers; there is nothing to check. */
    public static void checkConsistency()
    {
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** An invalid index leaves no current track (-1). */
    public void setCurrentIndex(int index)
    {
        // Example: with 3 tracks, setCurrentIndex(3) or setCurrentIndex(-5) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index)
    {
        // An invalid index is never current, so -1 gives false even when there is no current
        // track.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // The first match by isSameAs wins, so with duplicate tracks the lowest index is
            // returned.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUrl(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // TextUtils.equals treats two nulls as equal, so a null uri finds a track whose uri is
            // null.
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    /**
     * Moves to the next track in play order and tells whether there is a current track.
     * ONE_TRACK holds an AUTOMATIC advance on the same track; ALL_TRACKS wraps at the end.
     */
    public boolean advance(TrackAdvance advance)
    {
        // Example with shuffle off, 3 tracks and current 2: position is 2, and 3 is not below
        // size. OFF with AUTOMATIC gives -1 and no current track; MANUAL or ALL_TRACKS gives
        // position 0.
        int position = positionOf(currentIndex);
        // An empty list always ends with no current track, whatever the modes.
        if (items.isEmpty())
            position = -1;
        else if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        else if (position + 1 < items.size())
            position++;
        // Past the end: ALL_TRACKS and a user's MANUAL next wrap to the first track, an AUTOMATIC advance stops
        else if (repeatMode == RepeatMode.ALL_TRACKS || advance == TrackAdvance.MANUAL)
            position = 0;
        else
            position = -1;
        // Maps the play-order position back to a shown index. With no current track, positionOf
        // gave -1, so advance lands on position 0, the first track in play order.
        currentIndex = trackAt(position);
        return currentIndex != -1;
    }

    /**
     * Moves to the previous track and tells whether there is a current track. Before the first
     * track ALL_TRACKS wraps to the last one, otherwise the first track stays current.
     */
    public boolean previous()
    {
        // Example with 3 tracks and current 0: OFF keeps track 0 current and returns true, while
        // ALL_TRACKS moves to position 2. With no current track, position -1 is not above 0
        // either, so it lands the same way.
        int position = positionOf(currentIndex);
        if (items.isEmpty())
            position = -1;
        else if (position > 0)
            position--;
        else
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        currentIndex = trackAt(position);
        return currentIndex != -1;
    }

    /**
     * Makes a new random play order, used while shuffle is on. The shown order stays; the current
     * track stays current and comes first in play order, so that every other track follows it.
     */
    public void shuffle()
    {
        // Clearing first lets shuffle() be called at any time to replace the order.
        playOrder.clear();
        for (int i = 0; i < items.size(); i++)
        {
            // The current track is left out here and put at the front afterwards, so its position
            // is 0 and advance then visits every other track.
            if (i != currentIndex)
                playOrder.add(i);
        }
        Collections.shuffle(playOrder, random);
        // With no current track (-1), every index is already in the list, so nothing is added and
        // the sizes still match.
        if (isValidIndex(currentIndex))
            playOrder.add(0, currentIndex);
    }

    // Where a shown index stands in play order, and the shown index at a position in play order
    private int positionOf(int index)
    {
        // -1 passes through unchanged. While shuffled, indexOf also gives -1 for an index missing
        // from the play order.
        return (shuffled() && index != -1) ? playOrder.indexOf(index) : index;
    }

    private int trackAt(int position)
    {
        // Example: with play order [2, 0, 1], trackAt(1) is 0 and positionOf(1) is 2.
        return (shuffled() && position != -1) ? playOrder.get(position) : position;
    }

    // Shuffle on: a play order that does not fit the tracks, or none yet, is made here
    private boolean shuffled()
    {
        // The size check is the only staleness test. Turning shuffle on the first time finds an
        // empty order and makes one here, before positionOf or trackAt use it.
        if (shuffleMode == ShuffleMode.SHUFFLE && playOrder.size() != items.size())
            shuffle();
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /** Same tracks in the same order. */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == this)
            return true;
        // Different sizes can never match. Otherwise tracks are compared pair by pair with
        // isSameAs, ignoring the current index and the modes.
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** Same logical playlist: same owner id and storage name. */
    public boolean isSamePlaylist(Playlist other)
    {
        // Two null ids, or two null names, count as equal under TextUtils.equals.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    public boolean isSameInstance(Object other)
    {
        return other == this;
    }

    /**
     * Builds a Playlist. Activities fill it from their arrays (fromResources); managers expand the
     * arrays on a worker thread (expand), fetching podcast feeds; cancel() may come from another
     * thread.
     */
    public static class PlaylistExpander
    {
        private enum ExpandState
        {
            PENDING, RUNNING, DONE
        }

        public String id;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Written by the worker in expand() and read from other threads through isPending() and
         * isRunning().
         */
        private volatile ExpandState expandState = ExpandState.PENDING;
        /**
         * Set by cancel() from any thread; the loops in expand() and readFeed() check it between
         * steps.
         */
        private volatile boolean cancelled;
        /**
         * The feed connection in use, so cancel() can disconnect it and unblock a read in
         * progress.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set only in expand()'s catch; together with cancelled, it makes build() return null.
         */
        private boolean failed;

        /**
         * context is not used; id and name stay null unless set through the public fields.
         */
        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per entry of the four arrays, without fetching anything. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes)
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // titles, descriptions and types must each have at least files.length entries, or
            // indexing throws ArrayIndexOutOfBoundsException; entries past files.length are
            // ignored.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromToken(types[i])));
            return this;
        }

        /**
         * Adds the tracks of the four arrays, replacing each podcast entry by the items of its
         * feed. Blocks; a failure or cancel() makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // RUNNING is set before any fetch, so isRunning() is true for the whole blocking loop.
            expandState = ExpandState.RUNNING;
            try
            {
                // A cancel stops before the next entry. Items added so far stay, but build() then
                // returns null.
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    AudioItem.Type type = AudioItem.Type.fromToken(types[i]);
                    // A podcast entry adds no item of its own; its title and description give way
                    // to the feed's items.
                    if (type == AudioItem.Type.PODCAST)
                        readFeed(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                // The first failing feed ends the whole expansion. Exceptions not listed here
                // propagate, while finally still sets DONE.
                failed = true;
            }
            finally
            {
                // Clears the connection, so a later cancel() has nothing to disconnect.
                connection = null;
                expandState = ExpandState.DONE;
            }
            return this;
        }

        // Adds the enclosures of an RSS feed as remote files
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before the request, so a cancel() from another thread can disconnect it;
            // the check just below covers a cancel that came first.
            connection = conn;
            try
            {
                if (cancelled)
                    return;
                // Any status but 200 fails the expansion; getResponseCode() is what sends the
                // request.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Feed " + feedUrl + ": HTTP " + conn.getResponseCode());
                try (InputStream in = conn.getInputStream())
                {
                    XmlPullParser parser = Xml.newPullParser();
                    // Passing null for the encoding lets the parser detect it from the XML itself.
                    parser.setInput(in, null);
                    String uri = null, title = null, description = null;
                    boolean inItem = false;
                    // Ends at the document's end or on cancel, whichever comes first.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                            event = parser.next())
                    {
                        // Only plain RSS elements count, not namespaced ones such as itunes:title
                        String tag = TextUtils.isEmpty(parser.getNamespace()) ? parser.getName() : null;
                        // Each item start clears the three fields so nothing carries over from the
                        // previous item. nextText() reads a title or description and leaves the
                        // parser on its end tag.
                        if (event == XmlPullParser.START_TAG && "item".equals(tag))
                        {
                            inItem = true;
                            uri = title = description = null;
                        }
                        else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag))
                            title = parser.nextText();
                        else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag))
                            description = parser.nextText();
                        else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag))
                            uri = parser.getAttributeValue(null, "url");
                        else if (event == XmlPullParser.END_TAG && "item".equals(tag))
                        {
                            inItem = false;
                            // Items without an enclosure URL are skipped; title and description
                            // may still be null.
                            if (uri != null)
                                items.add(new AudioItem(uri, title, description, AudioItem.Type.FILE));
                        }
                    }
                }
            }
            finally
            {
                // Disconnects on every exit, including the early return when cancelled and a
                // failed status.
                conn.disconnect();
            }
        }

        /** The built playlist, or null after a failed or cancelled expansion. */
        public Playlist build()
        {
            // A cancel that arrives after expand() has finished still makes build() return null.
            if (cancelled || failed)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // Example: name "a/b/c" gives folder "a", because indexOf finds the first '/'. A name
            // without '/' is its own folder, and a null name gives a null folder.
            playlist.folder = (name == null || name.indexOf('/') < 0) ? name : name.substring(0, name.indexOf('/'));
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            // The playlist gets its own list, so later additions to the expander's items do not
            // reach it.
            playlist.items.addAll(items);
            // The first track starts current; an empty playlist has none.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
            // Reads the field once, because expand()'s finally may set it to null at the same
            // moment.
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            return expandState == ExpandState.PENDING;
        }

        public boolean isRunning()
        {
            return expandState == ExpandState.RUNNING;
        }
    }

    /**
     * Reads and writes a Playlist as JSON in the app's private files. Managers may set state to
     * CANCELLED from the main thread.
     */
    public static class PlaylistLoader
    {
        public enum StoreState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a CANCELLED set on the main thread is seen by the worker's read loop.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** Epoch milliseconds of the save. */
        public long timestamp;

        /**
         * Set only by the one-argument constructor; write() needs it.
         */
        private Playlist playlist;
        /**
         * The parsed file that read() keeps for createPlaylist().
         */
        private JSONObject data;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void read(Context context, String filename) throws IOException
        {
            // A loader cancelled before reading reads nothing and stays CANCELLED; data stays
            // null, so createPlaylist() then throws.
            if (state == StoreState.CANCELLED)
                return;
            state = StoreState.RUNNING;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The state is checked between chunks of up to 8192 bytes, so a cancel stops the
                // read within one chunk.
                for (int n = in.read(buffer); n != -1 && state != StoreState.CANCELLED; n = in.read(buffer))
                    bytes.write(buffer, 0, n);
                // A cancelled read returns without parsing and without throwing, leaving the state
                // CANCELLED.
                if (state == StoreState.CANCELLED)
                    return;
                data = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a numeric timestamp throws JSONException, so it counts as a bad
                // file.
                timestamp = data.getLong("timestamp");
                state = StoreState.DONE;
            }
            catch (JSONException e)
            {
                // JSON errors are wrapped in an IOException naming the file, so callers handle one
                // exception type.
                setFailed();
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e)
            {
                // A missing file's FileNotFoundException also lands here and is rethrown unchanged
                // after the state is marked failed.
                setFailed();
                throw e;
            }
        }

        /** The playlist of the data read. */
        public Playlist createPlaylist(Context context) throws IOException
        {
            if (data == null)
                throw new IOException("No playlist read");
            try
            {
                Playlist result = new Playlist();
                // JSONObject.put drops a key whose value is null, so write() omits null fields;
                // optString with a null fallback reads them back as null.
                result.id = data.optString("id", null);
                result.name = data.optString("name", null);
                result.folder = data.optString("folder", null);
                // Mode names must match the enum constants exactly; an unknown name makes valueOf
                // throw IllegalArgumentException, which is caught below.
                result.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                result.expandMode = ExpandMode.valueOf(data.getString("expandMode"));
                result.description = data.optString("description", null);
                result.author = data.optString("author", null);
                result.category = data.optString("category", null);
                JSONArray tracks = data.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.fromToken(track.optString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // Applied after the tracks are added, so the index is checked against them; an
                // out-of-range saved index leaves no current track.
                result.setCurrentIndex(data.getInt("currentIndex"));
                return result;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                throw new IOException("Bad playlist data", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String filename) throws IOException
        {
            // Unlike read(), write() does not check for an earlier cancel before starting.
            state = StoreState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                long now = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                // Needs the constructor that takes a playlist; with the no-argument one, playlist
                // is null here.
                for (AudioItem item : playlist.items)
                {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.toToken())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                // The keys must match those createPlaylist() reads, so the two methods change
                // together.
                JSONObject json = new JSONObject()
                        .put("timestamp", now)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("expandMode", playlist.expandMode.name())
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // timestamp changes only after the bytes are written, so a failed write keeps the
                // earlier value.
                timestamp = now;
                state = StoreState.DONE;
            }
            catch (JSONException e)
            {
                setFailed();
                throw new IOException("Playlist not written", e);
            }
            catch (IOException e)
            {
                setFailed();
                throw e;
            }
        }

        // A cancel stays a cancel
        private void setFailed()
        {
            if (state != StoreState.CANCELLED)
                state = StoreState.FAILED;
        }

        public boolean isFailed()
        {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == StoreState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == StoreState.PENDING;
        }

        public boolean isRunning()
        {
            return state == StoreState.RUNNING;
        }
    }
}
