package com.dev.app.amal.mahire;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio472241's tag callback read the tags of a null result (no tags could be read) and failed;
 * mended, the info dialog falls back to the item's own fields.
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
            while (adapter.getItem(file).isAsset() || adapter.getItem(file).type.isLiveStream())
            {
                file++;
            }
            AudioItem item = adapter.getItem(file);
            // the device's decoder cannot read this file
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri, new HashMap<>()),
                    new IllegalArgumentException("unreadable"));

            rows.scrollToPosition(file);
            host.settle(100);
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            rows.findViewHolderForAdapterPosition(file).itemView.createContextMenu(menu);
            for (int i = 0; i < menu.size(); i++)
            {
                if (screen.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getItem(i).getTitle())))
                {
                    screen.onContextItemSelected(menu.getItem(i));
                }
            }
            host.settle(500);

            Dialog dialog = ShadowDialog.getLatestDialog();
            String info = texts(dialog.getWindow().getDecorView());
            assertTrue(info, dialog.isShowing() && info.contains(item.title) && info.contains(item.description));
        }
        finally
        {
            server.stop();
        }
    }

    // The shown texts of a view tree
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
