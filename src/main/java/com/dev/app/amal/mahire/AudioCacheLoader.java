/*
 * Runs on the IntentService worker thread, one request at a time. load reads the private file and
 * the map is registered. A local broadcast whose action ends in the result word then carries the
 * file name and the request's merge-and-delete flag back to the receiver.
 */
package com.dev.app.amal.mahire;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name, then answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.dev.app.amal.mahire.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dev.app.amal.mahire.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.dev.app.amal.mahire.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // The FileNotFoundException catch must stay above the IOException one: it is a subclass,
        // and the reverse order does not compile.
        try
        {
            // Registered before the broadcast: the service's receiver looks the map up by name.
            AudioCacheService.registerCacheMap(filename, load(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Copied through unchanged, false when the request had none, so the receiver knows what to
        // do with the registered map.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        try (InputStream in = new BufferedInputStream(context.openFileInput(filename)))
        {
            // The map gets no delete listener; if read throws, the half-filled map is dropped and
            // try-with-resources still closes the stream.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        }
    }
}
