/*
 * A data holder passed between screens and the playback service as a Parcelable. Identity is uri
 * plus title rather than object equality. type decides where the player reads from and whether the
 * download cache applies. album, artist and year are not set by the constructor and start as null.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. For an asset the uri is the file name relative to the playlist's
 * folder; otherwise it is the remote file's or the live stream's URL.
 */
public class AudioItem implements Parcelable
{
    /**
     * What an item is. The track type arrays name these in lower case: "asset", "file" (a remote
     * file that can be downloaded to the cache) or "stream" (a live stream).
     */
    public enum Type
    {
        ASSET, FILE, STREAM;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** Reads a track type array entry, e.g. "asset". */
        public static Type parse(String name)
        {
            // Surrounding spaces and case are ignored, so " Stream " gives STREAM; an unknown name
            // throws IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Typed FILE but with an empty uri, so hasShareableUri and isCacheable are false for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared empty item: it matches no track of a playlist. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** True when both are null or both name the same track (see isSameItem). */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // a == b covers two nulls; if only one of them is null, the result is false.
        return (a == b) || ((a != null) && a.isSameItem(b));
    }

    /** True when other has the same uri and title. */
    public boolean isSameItem(AudioItem other)
    {
        // Description and type are ignored, and TextUtils.equals treats two nulls as equal, so two
        // entries with the same uri and title count as one item even if their types differ.
        return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /** A bundled asset: uri is a path relative to the playlist folder. */
    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /** A remote http(s) uri, worth sharing with others. */
    public boolean hasShareableUri()
    {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file (not a live stream) that the download cache can hold. */
    public boolean isCacheable()
    {
        // A STREAM with an http uri is shareable but never cacheable.
        return (type == Type.FILE) && hasShareableUri();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match the reads in createFromParcel field for field; type travels
        // by name and must be non-null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // type is left null at first, because it is read last, after album, artist and year,
            // matching the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
