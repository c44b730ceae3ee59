/*
 * Copies the rows of an old and a new cursor into lists of Entry values so DiffUtil can compare
 * the two result sets without touching the cursors again. The constructor reads each row's id from
 * a column index given by the caller, and reads title, description, publication date and thumbnail
 * URL by column name. The callback methods then answer DiffUtil from those lists alone. Two rows
 * are the same item when their ids match, and they count as unchanged only when all five Entry
 * fields are equal.
 */
package com.mivorio.dev137436.app444986;

import android.database.Cursor;
import androidx.recyclerview.widget.DiffUtil;

import com.mivorio.dev137436.app444986.YouTubeContract.EntriesTable;

import java.util.ArrayList;
import java.util.List;

public final class EntryDiffCallback extends DiffUtil.Callback {

    private final List<Entry> oldItems;
    private final List<Entry> newItems;

    /**
     * Both cursors are walked from the first row to past the last, so each is left after its last
     * row. A cursor with no rows gives an empty list because isAfterLast is already true. A
     * missing named column throws IllegalArgumentException from getColumnIndexOrThrow.
     */
    public EntryDiffCallback(Cursor oldCursor, Cursor newCursor, int oldIdColumnIndex, int newIdColumnIndex) {

        this.oldItems = new ArrayList<Entry>(oldCursor.getCount());
        this.newItems = new ArrayList<Entry>(newCursor.getCount());

        // Old

        int titleColumnIndex = oldCursor.getColumnIndexOrThrow(EntriesTable.TITLE);
        int descColumnIndex = oldCursor.getColumnIndexOrThrow(EntriesTable.DESCRIPTION);
        int pubDateColumnIndex = oldCursor.getColumnIndexOrThrow(EntriesTable.PUBDATE);
        int thumbnailColumnIndex = oldCursor.getColumnIndexOrThrow(EntriesTable.THUMBNAIL_URL);

        // Rewinds whatever position the cursor had before the copy starts.
        oldCursor.moveToFirst();

        while (!oldCursor.isAfterLast()) {

            Entry entry = new Entry(
                oldCursor.getLong(oldIdColumnIndex),
                oldCursor.getString(titleColumnIndex),
                oldCursor.getString(descColumnIndex),
                oldCursor.getString(pubDateColumnIndex),
                oldCursor.getString(thumbnailColumnIndex)
            );

            oldItems.add(entry);

            oldCursor.moveToNext();

        }

        // New

        titleColumnIndex = newCursor.getColumnIndexOrThrow(EntriesTable.TITLE);
        descColumnIndex = newCursor.getColumnIndexOrThrow(EntriesTable.DESCRIPTION);
        pubDateColumnIndex = newCursor.getColumnIndexOrThrow(EntriesTable.PUBDATE);
        thumbnailColumnIndex = newCursor.getColumnIndexOrThrow(EntriesTable.THUMBNAIL_URL);

        newCursor.moveToFirst();

        while (!newCursor.isAfterLast()) {

            Entry entry = new Entry(
                    newCursor.getLong(newIdColumnIndex),
                    newCursor.getString(titleColumnIndex),
                    newCursor.getString(descColumnIndex),
                    newCursor.getString(pubDateColumnIndex),
                    newCursor.getString(thumbnailColumnIndex)
            );

            newItems.add(entry);

            newCursor.moveToNext();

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
        // Identity is the row id alone, so a row whose text changed keeps its match and is
        // reported as changed rather than removed and inserted.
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
        // Goes through Entry.equals, which checks the id and all four text fields, so any edited
        // field makes DiffUtil rebind that row.
        return newItem.equals(oldItem);
    }

    @Override
    public final Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // Returns the superclass default payload, null, so changes carry no partial-update
        // payload.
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

        /**
         * Zero marks the hash as not yet computed, so a hash that really comes out as zero is
         * recomputed on each call with the same result. Because the field is volatile, a value
         * computed on one thread is seen by others, and a race only repeats the same computation.
         */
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
