/*
 * Drives SetRingtoneService directly. setSound builds an intent with the item, folder and sound
 * type, then runs onHandleIntent on the test thread. It then idles the main looper so the
 * service's local broadcasts arrive. The receiver registered in listen records every RINGTONE_SET
 * and ERROR action in answers. Tests check the resulting defaults in RingtoneManager and
 * MediaStore together with the exact sequence of answers. Sounds come from the app's assets, from
 * a local HTTP server on a free port, or from the offline cache file for a URL.
 */
package com.dev.app.amal.mahire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * All action and extra names used with the service share this prefix.
     */
    private static final String PREFIX = "com.dev.app.amal.mahire.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, String folder, int type)
    {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs synchronously here rather than on the service's worker thread, so
        // the work is done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        // Runs the posted local broadcasts so they reach answers before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] bytes(InputStream in) throws Exception
    {
        try (InputStream stream = in)
        {
            return stream.readAllBytes();
        }
    }

    /** The bytes of the sound that is now the default of this type. */
    private byte[] defaultSound(int type) throws Exception
    {
        // Reads the stored bytes through the content resolver, so tests compare content rather
        // than just a URI.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        return bytes(context.getContentResolver().openInputStream(sound));
    }

    @Test
    public void assetBecomesTheDefaultRingtoneNotificationAndAlarm() throws Exception
    {
        AudioItem item = new AudioItem("tone1.wav", "Tone one", "", AudioItem.Type.ASSET);
        byte[] asset = bytes(context.getAssets().open("Audio472224/tone1.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                       RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                          MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                          MediaStore.Audio.AudioColumns.IS_ALARM};

        // Each pass sets one type, and its new default row must be flagged for that type only. For
        // example, pass 1 (notification) expects IS_NOTIFICATION 1 and the other two 0.
        for (int i = 0; i < types.length; i++)
        {
            setSound(item, "Audio472224", types[i]);

            assertArrayEquals(asset, defaultSound(types[i]));
            try (Cursor row = context.getContentResolver().query(
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]), null, null, null, null))
            {
                assertTrue(row.moveToFirst());
                assertEquals("Tone one", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (int j = 0; j < flags.length; j++)
                {
                    assertEquals(flags[j], i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
                }
            }
        }
        // One RINGTONE_SET per type and no ERROR.
        assertEquals(List.of(PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET"),
                     answers);
    }

    @Test
    public void remoteFileIsFetchedOverHttpUnlessDownloaded() throws Exception
    {
        byte[] body = bytes(context.getAssets().open("Audio472224/tone1.wav"));
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/audio/", exchange ->
        {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/audio/remote.wav";
        try
        {
            setSound(new AudioItem(url, "Remote", "", AudioItem.Type.FILE), "Audio472224",
                     RingtoneManager.TYPE_ALARM);
        }
        finally
        {
            // Stopped even if setSound throws, so the second call below has no server to reach.
            server.stop(0);
        }
        assertArrayEquals(body, defaultSound(RingtoneManager.TYPE_ALARM));

        // With the server gone, the offline cache's copy of the URL is used.
        File downloaded = new File(new AudioCacheMap(null).getFilename(url));
        // Creates the cache folder so the file can be written at the name the cache maps this URL
        // to.
        downloaded.getParentFile().mkdirs();
        // These bytes differ from the served body, so a match proves the cached copy was used.
        byte[] cached = {'R', 'I', 'F', 'F'};
        Files.write(downloaded.toPath(), cached);
        setSound(new AudioItem(url, "Remote", "", AudioItem.Type.FILE), "Audio472224",
                 RingtoneManager.TYPE_ALARM);

        assertArrayEquals(cached, defaultSound(RingtoneManager.TYPE_ALARM));
        // One RINGTONE_SET per call: served first, then from the cache.
        assertEquals(List.of(PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET"), answers);
    }

    @Test
    public void missingAssetGivesError()
    {
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), "Audio472224",
                 RingtoneManager.TYPE_RINGTONE);

        // A missing asset yields exactly one ERROR and no RINGTONE_SET.
        assertEquals(List.of(PREFIX + "ERROR"), answers);
    }
}
