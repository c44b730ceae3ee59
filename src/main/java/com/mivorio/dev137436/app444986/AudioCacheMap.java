/*
 * Keeps one CacheItem per URI in insertion order, and falls back to CacheItem.empty() for keys it
 * does not hold. Progress and downloaded-flag updates only touch items that already exist, while
 * status and path setters create items through obtain. Only setStatus notifies the single
 * registered listener. The map is written two ways with the same field order: a DataOutputStream
 * file format for saving, and a Parcel for passing it in intents.
 */
package com.mivorio.dev137436.app444986;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@link CacheItem}s of the audio cache keyed by URI; the {@link AudioCacheService} keeps, saves and loads it.
 * Setting the status or file path of a URI adds its item.
 */
public final class AudioCacheMap implements CacheStore, Parcelable
{
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so writeTo and writeToParcel emit items in the order they were
     * first added, and reading rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    private CacheListener listener;

    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    @Override
    public final CacheItem getItem(String key)
    {
        final CacheItem item = items.get(key);
        // Unknown keys read the defaults of CacheItem.empty(), so isCached, getStatus and
        // getFilePath need no presence check.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final boolean isCached(String key)
    {
        return getItem(key).downloaded;
    }

    @Override
    public final CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    @Override
    public final String getFilePath(String key)
    {
        return getItem(key).filePath;
    }

    /**
     * @return The app's cache folder on external storage
     */
    @Override
    public final String getCacheFolder()
    {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev137436.app444986/cache";
    }

    @Override
    public final String getFileName(String key)
    {
        // Keeps only the last path component, e.g. a path ending in "/cache/1a2b.mp3" gives
        // "1a2b.mp3".
        return new File(getFilePath(key)).getName();
    }

    /**
     * @return The URI's hash in the cache folder, with the extension of the URI's file name
     */
    @Override
    public final String createFilePath(String path)
    {
        final String name = Uri.parse(path).getLastPathSegment();
        final int dot = name != null ? name.lastIndexOf('.') : -1;
        // toHexString prints the hash unsigned, so a negative hash such as -1 becomes "ffffffff"
        // with no minus sign.
        return getCacheFolder() + File.separator + Integer.toHexString(path.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
    }

    @Override
    public final void setProgress(String key, int progress)
    {
        // Progress for a key that is not held is dropped instead of creating an item.
        if (items.containsKey(key))
            items.get(key).progress = progress;
    }

    @Override
    public final void setProgressStatus(String key, int progress, CacheItem.Status status)
    {
        // Progress is stored before setStatus so that a listener reading the item during
        // onStatusChanged finds the new progress.
        obtain(key).progress = progress;
        setStatus(key, status);
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status)
    {
        obtain(key).status = status;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    @Override
    public final void setFilePath(String key, String filePath)
    {
        obtain(key).filePath = filePath;
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded)
    {
        // As with setProgress, a key that is not held is ignored.
        if (items.containsKey(key))
            items.get(key).downloaded = downloaded;
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Reads a map written by {@link #writeTo}
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException
    {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map; a repeated key overwrites the earlier item
        // through obtain, which keeps that key's first position.
        for (int count = in.readInt(); count > 0; count--)
        {
            final CacheItem item = map.obtain(in.readUTF());
            // valueOf throws IllegalArgumentException, not IOException, for a name that is not in
            // CacheItem.Status.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    final void writeTo(DataOutputStream out) throws IOException
    {
        // The order must match readFrom: the count, then for each item its key, status name,
        // progress, path and downloaded flag; writeUTF rejects null, so status and filePath must
        // be set.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Same layout as writeTo, but the boolean goes out as 1 or 0 through writeInt; CREATOR
        // reads the fields back in this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--)
            {
                final CacheItem item = map.obtain(in.readString());
                item.status = CacheItem.Status.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
                // Any nonzero int reads back as true.
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
