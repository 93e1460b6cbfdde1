package com.dev.app.amal.mahire;

import android.media.MediaMetadataRetriever;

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
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
