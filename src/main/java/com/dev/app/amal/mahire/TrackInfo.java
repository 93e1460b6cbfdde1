/*
 * Reads the title, artist, album and year tags through a MediaMetadataRetriever. read creates the
 * retriever, lets the caller set its data source, then builds a TrackInfo from it. Any
 * RuntimeException along the way turns into null, and the retriever is released in every case. The
 * constructor copies all four tags at once, so a TrackInfo never refers back to the retriever.
 */
package com.dev.app.amal.mahire;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * The tags of a track as its file holds them. A missing tag is null, so the screens can fall
 * back to the playlist item's own fields.
 */
public class TrackInfo
{
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags from a retriever whose data source is already set. */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        // extractMetadata gives null for a tag the source does not have, and the field stays null.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * The tags of the data source that setSource gives a new retriever, or null when the decoder
     * cannot read it (setDataSource throws). The retriever is released either way.
     */
    static TrackInfo read(Consumer<MediaMetadataRetriever> setSource)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setSource.accept(retriever);
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                // release declares IOException here and needs its own catch. The finally block
                // runs it after the result has been built.
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
