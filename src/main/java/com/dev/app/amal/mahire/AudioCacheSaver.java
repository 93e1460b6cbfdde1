/*
 * Runs as a foreground IntentService: onCreate enters the foreground, and each request looks up
 * the map registered for the file name, saves it with save and broadcasts the result word with the
 * name. save and buildNotification are shared with AudioCacheUpdater, which writes the same files.
 */
package com.dev.app.amal.mahire;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file in the
 * app's private files, then answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.dev.app.amal.mahire.extra.FILENAME";
    private static final String BROADCAST = "com.dev.app.amal.mahire.AudioCacheSaver.broadcast.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no map registered under the name the file is left alone and the answer is ERROR.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null)
        {
            // A write or rename failure also answers ERROR; the previous file stays intact because
            // only a complete temp file is ever renamed over it.
            try
            {
                save(this, filename, map);
                result = "SAVED";
            }
            catch (IOException ignored)
            {
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes a temporary file and renames it over the old one, so a reader never sees half a
     * file. Synchronized because the saver and the updater may write the same file.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // The temp file sits in the same private folder, so the rename never crosses file systems.
        final File temp = context.getFileStreamPath(filename + ".tmp");
        // openFileOutput takes a bare name, hence getName(); MODE_PRIVATE truncates any temp left
        // by an earlier failed save.
        try (FileOutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE))
        {
            map.write(out);
            // Forces the bytes to storage before the rename makes them the real file.
            out.getFD().sync();
        }
        // renameTo reports failure by returning false rather than throwing, so the temp is removed
        // here.
        if (!temp.renameTo(context.getFileStreamPath(filename)))
        {
            temp.delete();
            throw new IOException("Cannot rename " + temp);
        }
    }

    /**
     * The foreground notification of the saver and the updater. Its channel is the one
     * AudioCacheService creates before it starts either of them.
     */
    static Notification buildNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
