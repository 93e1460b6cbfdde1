/*
 * A plain mutable holder with public fields; a new item has no file, is not available, is in state
 * NONE and has position 0, and copy() gives a detached snapshot.
 */
package com.dev.app.amal.mahire;

/**
 * One entry of an AudioCacheMap: where a track's download lies and what is happening to it.
 */
public class CacheItem
{
    /**
     * Saved and broadcast by name(), so the order is free.
     */
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The downloaded file is recorded as present. */
    public boolean available;
    /** Absolute path of the download, or "" if none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Resume position; 0 plays from the start. */
    public int position;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        // Every field is a primitive, an immutable String or an enum constant, so changing the
        // copy never alters the original.
        CacheItem item = new CacheItem();
        item.available = available;
        item.fileName = fileName;
        item.state = state;
        item.position = position;
        return item;
    }
}
