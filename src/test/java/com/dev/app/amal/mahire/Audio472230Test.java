package com.dev.app.amal.mahire;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.BindException;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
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
        server.stop();
    }

    @Test
    public void unreadableTagsLeaveNoTagsOfTheTrackShownBefore()
    {
        int row = 2;
        AudioItem file = ((PlaylistAdapter) recycler().getAdapter()).getItem(row);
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing())
        {
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        // what a long press on the row ends in: the row builds its context menu
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().scrollToPosition(row);
        host.settle(100);
        recycler().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++)
        {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getItem(i).getTitle())))
            {
                item = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(item);
        host.settle(500);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return texts(dialog.getWindow().getDecorView());
    }

    private RecyclerView recycler()
    {
        return screen.findViewById(R.id.recycler);
    }

    // The shown texts of a view tree, in order
    private static String texts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return "";
        }
        if (view instanceof TextView)
        {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
