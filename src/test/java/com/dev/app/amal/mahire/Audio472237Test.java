/*
 * Checks two behaviours of Audio472237: the elapsed time blinks only while paused, and the info
 * dialog puts artist and album in their own views. ShadowMediaPlayer gets a provider that makes
 * every source last ten seconds and prepare at once, so a row click can start playback under
 * Robolectric. Visibility is sampled by advancing the main looper's clock, so the blinking is
 * observed without real waiting.
 */
package com.dev.app.amal.mahire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Rules of Audio472237 alone: its receiver had the time blinking turned round (mended: it blinks
 * only while paused), and its tag listener took (title, album, artist, year).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio472237Test
{
    private ScreenHost host;
    private Activity screen;
    private RecyclerView rows;

    @Before
    public void setUp()
    {
        // The device's decoder: every track lasts ten seconds and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new ScreenHost();
        screen = host.launch(Audio472237.class);
        rows = screen.findViewById(R.id.recycler);
    }

    @Test
    public void elapsedTimeBlinksWhilePausedAndStaysShownWhilePlaying()
    {
        // Clicking row 0 starts its track; settle gives playback 500 ms to begin before pause is
        // pressed.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle(500);

        screen.findViewById(R.id.pause).performClick();
        host.settle(300);
        // Two distinct visibilities across the samples mean the view toggled while paused.
        assertEquals(2, timeVisibilities().size());

        screen.findViewById(R.id.play).performClick();
        host.settle(300);
        Set<Integer> playing = timeVisibilities();
        // While playing, every sample must be VISIBLE and nothing else.
        assertTrue(playing.toString(), playing.size() == 1 && playing.contains(View.VISIBLE));
    }

    @Test
    public void trackInfoShowsArtistAndAlbumInTheirPlaces()
    {
        PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        int file = 0;
        // Skips assets and live streams to reach the first plain file; this assumes the playlist
        // holds one.
        while (adapter.getItem(file).isAsset() || adapter.getItem(file).type.isLiveStream())
        {
            file++;
        }
        DataSource source = DataSource.toDataSource(adapter.getItem(file).uri, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");

        Dialog dialog = ScreenHost.openTrackInfo(host, screen, file);
        // Each tag is checked in its own view, so an artist shown in the album view fails here.
        assertEquals("Stub Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Stub Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
    }

    // The visibilities the elapsed time takes over two seconds
    private Set<Integer> timeVisibilities()
    {
        Set<Integer> seen = new HashSet<>();
        // Eight steps of 250 ms of looper time cover two seconds. Collecting the samples in a set
        // keeps only the distinct values.
        for (int i = 0; i < 8; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }
}
