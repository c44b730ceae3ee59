/*
 * Checks that EntryDiffCallback, given two cursors of YouTube entries, tells DiffUtil which rows
 * stayed, changed, were inserted and were removed. Each update event is recorded as a short
 * string, and the whole sequence is compared in dispatch order.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import com.mivorio.dev137436.app444986.YouTubeContract.EntriesTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntryDiffCallbackTest
{
    /**
     * Builds an in-memory cursor with the five entry columns, in this order, one row for each
     * array.
     */
    private static MatrixCursor entries(Object[]... rows)
    {
        MatrixCursor cursor = new MatrixCursor(new String[] { EntriesTable._ID, EntriesTable.TITLE,
                EntriesTable.DESCRIPTION, EntriesTable.PUBDATE, EntriesTable.THUMBNAIL_URL });
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Test
    public void tellsSameChangedInsertedAndRemovedEntries()
    {
        MatrixCursor before = entries(
                new Object[] { 1L, "One", "first", "2026-01-01", "t1" },
                new Object[] { 2L, "Two", "second", "2026-01-02", "t2" },
                new Object[] { 3L, "Three", "third", "2026-01-03", "t3" });
        // Compared with before: id 2 is gone, id 3 has a new description and id 4 is new.
        MatrixCursor after = entries(
                new Object[] { 1L, "One", "first", "2026-01-01", "t1" },
                new Object[] { 3L, "Three", "third, edited", "2026-01-03", "t3" },
                new Object[] { 4L, "Four", "fourth", "2026-01-04", "t4" });

        final List<String> events = new ArrayList<String>();
        // Moves are not detected, so a changed order can only show up as removals and insertions.
        DiffUtil.calculateDiff(new EntryDiffCallback(before, after, 0, 0), false).dispatchUpdatesTo(new ListUpdateCallback() {
            @Override
            public void onInserted(int position, int count) { events.add("inserted " + position); }

            @Override
            public void onRemoved(int position, int count) { events.add("removed " + position); }

            @Override
            public void onMoved(int fromPosition, int toPosition) { events.add("moved " + fromPosition); }

            @Override
            public void onChanged(int position, int count, Object payload) { events.add("changed " + position); }
        });

        // DiffUtil dispatches from the end of the list. Id 4 is inserted at 3, after the three old
        // rows; id 3 changes at 2; id 2 is removed at 1. For this result, rows with the same _ID
        // must count as the same item, and the edited description as a change.
        assertEquals("[inserted 3, changed 2, removed 1]", events.toString());
    }
}
