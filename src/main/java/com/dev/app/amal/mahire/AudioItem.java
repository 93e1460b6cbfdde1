/*
 * A mutable value object passed between screens and the service as a Parcelable. Its predicates
 * come from the type and the URI scheme. Sameness for playback uses uri, type and title. The
 * parcel stores every field as a string in a fixed order.
 */
package com.dev.app.amal.mahire;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a Playlist: a bundled asset (uri relative to Playlist.folder), a remote file, a
 * live stream or (before expansion) a podcast feed.
 */
public class AudioItem implements Parcelable
{
    /** Track kind, named in the screens' track_types arrays by the lower-case tokens. */
    public enum Type
    {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** Parses a track_types token ("asset", "file", "stream", "podcast"); unknown = FILE. */
        public static Type fromToken(String token)
        {
            if (token != null)
            {
                for (Type type : values())
                {
                    // The token is trimmed and lower-cased with Locale.ROOT, so " Stream " matches
                    // STREAM under any device language.
                    if (type.toToken().equals(token.trim().toLowerCase(Locale.ROOT)))
                        return type;
                }
            }
            // Null and unmatched tokens both fall back to FILE.
            return FILE;
        }

        public String toToken()
        {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /** An asset's path in the app's assets: folder/uri, or the uri alone without a folder. */
    public String assetPath(String folder)
    {
        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
    }

    /** A remote file that can be downloaded into the offline cache (never a live stream). */
    public boolean isDownloadable()
    {
        // Example: an https live stream is shareable but not downloadable; an asset's relative uri
        // is neither.
        return !type.isLiveStream() && isWebUri();
    }

    /** The URI is worth sharing: any remote http(s) URI, live streams included. */
    public boolean isShareable()
    {
        return isWebUri();
    }

    public boolean isSameAs(AudioItem other)
    {
        // description, artist, album and year are ignored, so items differing only there count as
        // the same track.
        return other != null
                && TextUtils.equals(uri, other.uri)
                && type == other.type
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls match; null against an item does not.
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    private boolean isWebUri()
    {
        // A relative uri such as an asset's has no scheme; the case-insensitive test also accepts
        // "HTTPS".
        String scheme = (uri == null) ? null : Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order here must match createFromParcel field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The type comes last in the parcel but the constructor needs it, hence the locals;
            // valueOf accepts exactly the names that name() wrote.
            AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
