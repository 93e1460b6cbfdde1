/*
 * Holds URL-keyed CacheItems in a HashMap guarded by the map's own monitor. Queries read under the
 * lock; setters create a missing entry, change one field, then report the new state through
 * statusCallback. write and read define a binary file format through DataOutputStream and
 * DataInputStream. write works from a snapshot and read fills a local map first, so neither holds
 * the lock during I/O and a bad file changes nothing. getFilename and getAudioDir place downloads
 * on external storage.
 */
package com.dev.app.amal.mahire;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's entries by URL. The service's receivers, the screens' tasks and the loader, saver
 * and updater threads all use one map, so every access holds its lock; the callbacks run outside
 * it.
 */
public class AudioCacheMap
{
    /**
     * Told the outcome when a cached file is deleted on the map's behalf.
     */
    public interface DeleteListener
    {
        void onDelete(String url, String path, boolean deleted);
    }

    /** Stands for "no map"; compared by identity. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int MAGIC = 0x41434d50;
    private static final int VERSION = 1;

    /** Downloads go under the app's external cache folder; the map has no Context to ask for it. */
    private static final String AUDIO_DIR = "Android/data/com.dev.app.amal.mahire/cache/audio";

    /**
     * Only touched inside synchronized methods or blocks; entry() relies on its callers already
     * holding the lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    /** Held for the map's owner; this map deletes no file itself. */
    volatile DeleteListener deleteListener;
    /** Told of every change that a save would write. */
    volatile CacheBinding.StatusCallback statusCallback;

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String url)
    {
        return items.containsKey(url);
    }

    /**
     * A copy of the entry, or CacheItem.empty() if the URL is unknown.
     */
    public synchronized CacheItem getEntry(String url)
    {
        CacheItem item = items.get(url);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url)
    {
        CacheItem item = items.get(url);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The URL has a file recorded as present, or a finished download.
     */
    public synchronized boolean isDownloaded(String url)
    {
        CacheItem item = items.get(url);
        // Example: an entry still DOWNLOADING but marked available counts as downloaded, and so
        // does one DOWNLOADED but not available.
        return item != null && (item.available || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    /**
     * The path stored for a known URL. The screens pass an entry's fileName instead: an absolute
     * path is returned as it is. Anything else gives "".
     */
    public synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        if (item != null)
        {
            return item.fileName;
        }
        // Example: the unknown key "/sdcard/a.mp3" comes back as it is, while "a.mp3" gives "".
        return new File(key).isAbsolute() ? key : "";
    }

    public void setStatus(String url, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            entry(url).state = state;
        }
        // Called after the lock is released so the callback never runs while other threads wait on
        // the map.
        changed(url);
    }

    public void setAvailable(String url, boolean available)
    {
        synchronized (this)
        {
            entry(url).available = available;
        }
        changed(url);
    }

    public void setPath(String url, String path)
    {
        synchronized (this)
        {
            entry(url).fileName = path;
        }
        changed(url);
    }

    public void setProgress2(String url, int position)
    {
        synchronized (this)
        {
            entry(url).position = position;
        }
        changed(url);
    }

    public String getAudioDir()
    {
        return new File(Environment.getExternalStorageDirectory(), AUDIO_DIR).getPath();
    }

    /**
     * The full path the URL downloads to: its last path segment, query dropped and sanitised,
     * after a hash of the whole URL so that two URLs never share a file.
     */
    public String getFilename(String url)
    {
        String name = url;
        int end = name.indexOf('?');
        if (end >= 0)
        {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints all 32 bits of the int, a negative hash included, so the prefix is always
        // eight hex digits.
        String hash = String.format("%08x", url.hashCode());
        return new File(getAudioDir(), name.isEmpty() ? hash : hash + "_" + name).getPath();
    }

    /**
     * Copies in the entries of other, which is newer: they replace entries of the same URL.
     */
    public void mergeMap(AudioCacheMap other)
    {
        // The other map's snapshot is taken under its own lock before this lock is taken, so the
        // two maps are never locked together and merges in both directions cannot deadlock.
        Map<String, CacheItem> newer = other.snapshot();
        synchronized (this)
        {
            // Entries present only in this map are kept.
            items.putAll(newer);
        }
    }

    /**
     * Writes the entries: magic, version, count, then per entry URL, path, state name,
     * available and position.
     */
    void write(OutputStream stream) throws IOException
    {
        // Changes made after the snapshot miss this write; the lock is not held while the stream
        // is written.
        Map<String, CacheItem> entries = snapshot();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet())
        {
            CacheItem item = entry.getValue();
            // writeUTF throws when a string encodes to more than 65535 bytes, ending the write
            // part-way.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.available);
            out.writeInt(item.position);
        }
        out.flush();
    }

    /**
     * Reads what write() wrote. A download that was running when the file was saved cannot be
     * running now, so it reads as QUEUED, to be started again; an unknown state reads as NONE.
     */
    void read(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        // The version is read only when the magic matched; a mismatch throws before any entry is
        // added.
        if (in.readInt() != MAGIC || in.readInt() != VERSION)
        {
            throw new IOException("Not an audio cache file");
        }
        // Entries collect here first, so a file that ends early throws EOFException and leaves the
        // map as it was.
        Map<String, CacheItem> entries = new HashMap<>();
        for (int count = in.readInt(); count > 0; count--)
        {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.state = stateNamed(in.readUTF());
            item.available = in.readBoolean();
            item.position = in.readInt();
            entries.put(url, item);
        }
        synchronized (this)
        {
            // Entries from the file replace those of the same URL; other entries already in the
            // map stay.
            items.putAll(entries);
        }
    }

    private static CacheItem.CacheState stateNamed(String name)
    {
        for (CacheItem.CacheState state : CacheItem.CacheState.values())
        {
            if (state.name().equals(name))
            {
                return (state == CacheItem.CacheState.DOWNLOADING) ? CacheItem.CacheState.QUEUED : state;
            }
        }
        return CacheItem.CacheState.NONE;
    }

    private synchronized Map<String, CacheItem> snapshot()
    {
        // Built while the lock is held, from each entry's copy().
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /** The entry of the URL, created if missing; called with the lock held. */
    private CacheItem entry(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            // A new entry starts from CacheItem.empty() before the caller sets its one field.
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    private void changed(String url)
    {
        // The volatile field is read once, so a listener cleared between the check and the call
        // cannot lead to a call on null.
        CacheBinding.StatusCallback callback = statusCallback;
        if (callback != null)
        {
            // getStatus takes the lock again, so the state reported is the current one, which
            // another thread may already have changed.
            callback.onStatus(url, getStatus(url));
        }
    }
}
