package com.elvaria.Jannifer.Lopez;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file or a live stream, with its tags.
 */
public class AudioItem implements Parcelable
{
    /** Where the track comes from; parsed from the track type tokens of the resource arrays. */
    public enum Source
    {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String uri, title, description, album, artist, year;
    public Source source;

    AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A shared placeholder that matches no real item. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean sameItems(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same uri and title; false for null and for the empty placeholder. */
    public boolean isSameAs(AudioItem o)
    {
        return o != null && uri != null && uri.equals(o.uri) && TextUtils.equals(title, o.title);
    }

    /** An asset file, opened at assets/<playlist folder>/<uri>. */
    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** A remote on-demand file, which can go into the download cache. */
    public boolean isCacheable()
    {
        return source == Source.REMOTE;
    }

    /** True when the uri is a remote http(s) address, worth sharing. */
    public boolean hasUri()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
