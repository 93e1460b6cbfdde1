/*
 * Checks that once Audio472230's decoder fails on a file, the info dialog shows no tags from an
 * earlier successful read. Each test runs with a stub web server on port 8090, and the screen is
 * launched through ScreenHost. The test registers tags for row 2 in Robolectric's retriever shadow
 * and checks that they show. It then registers an exception for the same source, opens the dialog
 * again and checks for the item's own title.
 */
package com.dev.app.amal.mahire;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import java.net.BindException;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio472230's own track-info rule: when a track's tags cannot be read, its info dialog shows the
 * track's title and none of the tags of the track shown before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class Audio472230Test
{
    private StubWebServer server;
    private ScreenHost host;
    private Activity screen;

    @Before
    public void setUp() throws Exception
    {
        // On port 8090, where the sample playlist looks; another test run may hold it for a moment
        for (int attempt = 1; server == null; attempt++)
        {
            try
            {
                server = StubWebServer.start(8090);
            }
            catch (BindException e)
            {
                if (attempt == 100)
                {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        host = new ScreenHost();
        screen = host.launch(Audio472230.class);
    }

    @After
    public void tearDown()
    {
        // Frees port 8090; setUp's retry loop covers a port that has not yet been released.
        server.stop();
    }

    @Test
    public void unreadableTagsLeaveNoTagsOfTheTrackShownBefore()
    {
        int row = 2;
        AudioItem file = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
        // Keyed the way setDataSource(uri, headers) with an empty map is keyed, so the shadow's
        // entries match the retriever's source.
        DataSource source = DataSource.toDataSource(file.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        String info = trackInfo(row);
        assertTrue(info, info.contains("Tagged Title") && info.contains("Stub Artist"));

        // the decoder now fails on the file
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        info = trackInfo(row);
        assertTrue(info, info.contains(file.title));
        assertFalse(info, info.contains("Tagged Title") || info.contains("Stub Artist"));
    }

    // The texts of a row's track-info dialog once it shows (an open one is closed first)
    private String trackInfo(int row)
    {
        Dialog dialog = ScreenHost.openTrackInfo(host, screen, row);
        // Fails unless an AlertDialog is showing once openTrackInfo returns.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return ScreenHost.texts(dialog.getWindow().getDecorView());
    }
}
