package com.mivorio.dev137436.app444986;

import android.database.Cursor;
import androidx.recyclerview.widget.DiffUtil;

import com.mivorio.dev137436.app444986.YouTubeContract.EntriesTable;

import java.util.ArrayList;
import java.util.List;

public final class EntryDiffCallback extends DiffUtil.Callback {

    private final List<Entry> oldItems;
    private final List<Entry> newItems;

    public EntryDiffCallback(Cursor c1, Cursor c2, int idColumnIndex1, int idColumnIndex2) {

        this.oldItems = new ArrayList<Entry>(c1.getCount());
        this.newItems = new ArrayList<Entry>(c2.getCount());

        // Old

        int titleColumnIndex = c1.getColumnIndexOrThrow(EntriesTable.TITLE);
        int descColumnIndex = c1.getColumnIndexOrThrow(EntriesTable.DESCRIPTION);
        int pubDateColumnIndex = c1.getColumnIndexOrThrow(EntriesTable.PUBDATE);
        int thumbnailColumnIndex = c1.getColumnIndexOrThrow(EntriesTable.THUMBNAIL_URL);

        c1.moveToFirst();

        while (!c1.isAfterLast()) {

            Entry entry = new Entry(
                c1.getLong(idColumnIndex1),
                c1.getString(titleColumnIndex),
                c1.getString(descColumnIndex),
                c1.getString(pubDateColumnIndex),
                c1.getString(thumbnailColumnIndex)
            );

            oldItems.add(entry);

            c1.moveToNext();

        }

        // New

        titleColumnIndex = c2.getColumnIndexOrThrow(EntriesTable.TITLE);
        descColumnIndex = c2.getColumnIndexOrThrow(EntriesTable.DESCRIPTION);
        pubDateColumnIndex = c2.getColumnIndexOrThrow(EntriesTable.PUBDATE);
        thumbnailColumnIndex = c2.getColumnIndexOrThrow(EntriesTable.THUMBNAIL_URL);

        c2.moveToFirst();

        while (!c2.isAfterLast()) {

            Entry entry = new Entry(
                    c2.getLong(idColumnIndex2),
                    c2.getString(titleColumnIndex),
                    c2.getString(descColumnIndex),
                    c2.getString(pubDateColumnIndex),
                    c2.getString(thumbnailColumnIndex)
            );

            newItems.add(entry);

            c2.moveToNext();

        }

    }

    // Update callback

    @Override
    public final int getOldListSize() {
        return oldItems != null ? oldItems.size() : 0;
    }

    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Entry oldItem = oldItems.get(oldItemPosition);
        Entry newItem = newItems.get(newItemPosition);
        return newItem.id == oldItem.id;
    }

    @Override
    public final int getNewListSize() {
        return newItems != null ? newItems.size() : 0;
    }

    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Entry oldItem = oldItems.get(oldItemPosition);
        Entry newItem = newItems.get(newItemPosition);
        return newItem.equals(oldItem);
    }

    @Override
    public final Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }

    // Entry

    public static final class Entry {

        public final long id;
        public final String title;
        public final String description;
        public final String pubDate;
        public final String thumbnailUrl;

        public Entry(long id, String title, String description, String pubDate, String thumbnailUrl) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.pubDate = pubDate;
            this.thumbnailUrl = thumbnailUrl;
        }


        @Override
        public final boolean equals(Object obj) {

            if (obj == this) {
                return true;
            }

            if (!(obj instanceof Entry)) {
                return false;
            }

            Entry other = (Entry) obj;

            return ObjectUtil.areEqual(this.id, other.id)
                && ObjectUtil.areEqual(this.title, other.title)
                && ObjectUtil.areEqual(this.description, other.description)
                && ObjectUtil.areEqual(this.pubDate, other.pubDate)
                && ObjectUtil.areEqual(this.thumbnailUrl, other.thumbnailUrl);

        }

        private volatile int cachedHash;
        @Override
        public final int hashCode() {
            int hash = cachedHash;
            if (hash == 0) {
                hash = HashUtil.hash(id);
                hash = HashUtil.combine(hash, title);
                hash = HashUtil.combine(hash, description);
                hash = HashUtil.combine(hash, pubDate);
                hash = HashUtil.combine(hash, thumbnailUrl);
                cachedHash = hash;
            }
            return hash;
        }

    }

}
