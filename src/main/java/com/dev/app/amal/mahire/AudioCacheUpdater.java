/*
 * Runs on the IntentService worker thread after entering the foreground. It picks the map to
 * change, then sets the key's path, availability and state. It writes the map with
 * AudioCacheSaver.save and broadcasts the outcome. A registered map also reports each change
 * through its status callback.
 */
package com.dev.app.amal.mahire;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file other than the current one (the
 * registered map of that file, else the file itself, else a new map) and saves the file. Answers
 * SAVED with the key, path and autoplay extras, or ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA_FILENAME = "com.dev.app.amal.mahire.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dev.app.amal.mahire.extra.KEY";
    private static final String EXTRA_PATH = "com.dev.app.amal.mahire.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.dev.app.amal.mahire.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.dev.app.amal.mahire.extra.AUTOPLAY_INTENT";
    private static final String BROADCAST = "com.dev.app.amal.mahire.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // Built up front with the key so both outcomes carry it; only the action and the extra
        // fields differ.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        try
        {
            // A registered map is changed in place so the screens using it see the download too.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                try
                {
                    // A corrupt file makes load throw IOException, which skips the save and
                    // answers ERROR, leaving the file untouched.
                    map = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file starts an empty map, so the first finished download creates
                    // the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setAvailable(key, true);
            // DOWNLOADED is set last, so a callback reacting to it finds the path and availability
            // already stored.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            broadcast.setAction(BROADCAST + "SAVED");
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // Passed through as received; null when the request carried none.
            final Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        catch (IOException e)
        {
            broadcast.setAction(BROADCAST + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
