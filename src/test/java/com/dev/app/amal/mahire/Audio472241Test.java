/*
 * Checks that Audio472241's info dialog still opens for a file whose tags cannot be read, and
 * shows the item's title and description. The stub web server on port 8090 is started inside the
 * test and stopped in finally, so a failed assertion still frees the port. The first item that is
 * neither an asset nor a live stream is used, and Robolectric's retriever shadow is told to throw
 * for its source.
 */
package com.dev.app.amal.mahire;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio472241's tag callback read the tags of a null result (no tags could be read) and failed;
 * mended, the info dialog opens with the item's own title and description.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio472241Test
{
    @Test
    public void trackInfoOfAFileWithoutReadableTagsShowsTheItem() throws Exception
    {
        StubWebServer server = StubWebServer.start(8090);
        try
        {
            ScreenHost host = new ScreenHost();
            Activity screen = host.launch(Audio472241.class);
            RecyclerView rows = screen.findViewById(R.id.recycler);
            PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
            int file = 0;
            // Advances past assets and live streams; getItem would run off the end if the playlist
            // held no plain file.
            while (adapter.getItem(file).isAsset() || adapter.getItem(file).type.isLiveStream())
            {
                file++;
            }
            AudioItem item = adapter.getItem(file);
            // the device's decoder cannot read this file
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri, new HashMap<>()),
                    new IllegalArgumentException("unreadable"));

            Dialog dialog = ScreenHost.openTrackInfo(host, screen, file);
            String info = ScreenHost.texts(dialog.getWindow().getDecorView());
            // One assertion covers all three conditions, and the dialog text is the message, so a
            // failure shows what was displayed.
            assertTrue(info, dialog.isShowing() && info.contains(item.title) && info.contains(item.description));
        }
        finally
        {
            server.stop();
        }
    }
}
