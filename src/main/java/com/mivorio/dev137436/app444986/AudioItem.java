package com.mivorio.dev137436.app444986;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One track of a {@link Playlist}: an asset, a file or network URI, or a live stream
 */
public final class AudioItem implements Parcelable
{
    /**
     * Flags: ASSET and URI have neither; PLAYLIST is remote only; SHOUTCAST_URI is live only;
     * SHOUTCAST_PLAYLIST is both.
     */
    enum SourceType
    {
        ASSET(false, false),
        URI(false, false),
        PLAYLIST(true, false),
        SHOUTCAST_URI(false, true),
        SHOUTCAST_PLAYLIST(true, true);

        private final boolean remote;

        private final boolean liveStream;

        SourceType(boolean remote, boolean liveStream)
        {
            this.remote = remote;
            this.liveStream = liveStream;
        }

        /**
         * @return <code>true</code> if the URI names a playlist that must be fetched and expanded
         */
        final boolean isRemote()
        {
            return remote;
        }

        final boolean isLiveStream()
        {
            return liveStream;
        }
    }

    static final class ItemBuilder
    {
        String uri = "";

        String title = "";

        String subtitle = "";

        SourceType sourceType = SourceType.URI;

        AudioItem build()
        {
            return new AudioItem(uri, title, subtitle, sourceType);
        }
    }

    /**
     * Its uri is "", which readFrom uses to spot an empty record.
     */
    private static final AudioItem EMPTY = new ItemBuilder().build();

    final String uri;

    final String title;

    /**
     * The description text, given to the {@link ItemBuilder} as its subtitle
     */
    final String description;

    final SourceType sourceType;

    /**
     * Tags the screens show when they are known; no playlist format read here has them
     */
    String artist;

    /**
     * The artist, album and year are neither written by writeTo nor parcelled, so they are lost on
     * save or transfer.
     */
    String album;

    String year;

    private AudioItem(String uri, String title, String description, SourceType sourceType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * Reads an item written by {@link #writeTo}; a record without a URI gives {@link #empty()}
     */
    static AudioItem readFrom(DataInputStream in) throws IOException
    {
        final SourceType sourceType = SourceType.valueOf(in.readUTF());
        final String uri = in.readUTF();
        final String title = in.readUTF();
        final String description = in.readUTF();
        // An empty URI gives the shared EMPTY, dropping the record's type and texts.
        return uri.length() == 0 ? EMPTY : new AudioItem(uri, title, description, sourceType);
    }

    final void writeTo(DataOutputStream out) throws IOException
    {
        // The type comes first here but last in the parcel; each reader must follow its own
        // writer.
        out.writeUTF(sourceType.name());
        out.writeUTF(uri);
        out.writeUTF(title);
        out.writeUTF(description);
    }

    final boolean isAsset()
    {
        return sourceType == SourceType.ASSET;
    }

    /**
     * @return <code>true</code> for a live stream whose address others can open
     */
    final boolean hasShareableUri()
    {
        // A live stream with a file URL is not shareable.
        return sourceType.isLiveStream() && !FileUtil.isFileUrl(uri);
    }

    /**
     * @return <code>true</code> if the track can be downloaded to the cache
     */
    final boolean isCacheable()
    {
        return !isAsset() && !FileUtil.isFileUrl(uri);
    }

    /**
     * @return <code>true</code> if the other item plays the same track
     */
    final boolean matches(AudioItem other)
    {
        // Only type and URI count; titles may differ.
        return other != null && sourceType == other.sourceType && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same.
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (!(o instanceof AudioItem)) return false;

        final AudioItem other = (AudioItem) o;
        // Unlike matches, equals also compares title and description. hashCode combines the same
        // four fields, keeping it consistent with equals.
        return matches(other) && ObjectUtil.areEqual(title, other.title)
                && ObjectUtil.areEqual(description, other.description);
    }

    @Override
    public int hashCode()
    {
        int hash = HashUtil.combine(sourceType.hashCode(), uri);
        hash = HashUtil.combine(hash, title);
        return HashUtil.combine(hash, description);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(sourceType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The arguments are read in writeToParcel's order: uri, title, description, type.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    SourceType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
