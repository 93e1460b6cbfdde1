/*
 * Declares only signatures: switching or merging cache files, setting an entry's progress,
 * availability and state, starting, cancelling or deleting a download, and querying entries, plus
 * a nested callback that receives each change as a URL and a CacheItem.CacheState.
 */
package com.dev.app.amal.mahire;

/**
 * What a bound client may ask of AudioCacheService: which cache file is in use, the entries of
 * its map, and the downloads behind them. Entries are keyed by the track's URL.
 */
public interface CacheBinding
{
    /**
     * Told of every change to an entry, with the entry's state after the change.
     */
    interface StatusCallback
    {
        void onStatus(String url, CacheItem.CacheState status);
    }

    void setCurrentFile(String filename);

    void mergeCache(String filename);

    void setProgress2(String url, int progress);

    void setAvailable(String url, boolean available);

    void setStatus(String url, CacheItem.CacheState status);

    boolean enqueueDownload(String url);

    boolean deleteCache(String url);

    void cancelDownload(String url);

    boolean hasEntry(String url);

    boolean isDownloaded(String url);

    String getPath(String key);

    CacheItem getItem(String url);
}
