/*
 * Base for RecyclerView adapters backed by an Android Cursor, which serves the item count and
 * stable ids. A DataSetObserver on the current cursor flips dataValid and refreshes the list when
 * the cursor changes or is invalidated. changeCursor moves the observer to the new cursor and
 * closes the old one. Column 0 is read as the id and column 1 as the item type.
 */
package com.gallavio.android.activities.browse;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.util.AppLogger;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends CompositeAdapter.TypedAdapter<VH> {
    protected Cursor cursor;
    protected boolean dataValid;
    private final DataSetObserver observer;

    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
        // A null cursor starts invalid, which gives an item count of zero.
        this.dataValid = cursor != null;

        observer = new CursorChangeObserver();

        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }

        setHasStableIds(true);
    }

    private Cursor swapCursor(Cursor newCursor) {
        if (newCursor == null && cursor == null)
            return null;

        // Passing the current cursor again returns that same cursor, so changeCursor does not
        // close it.
        if (newCursor != null && newCursor.equals(cursor))
            return cursor;

        Cursor oldCursor = cursor;

        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }
        cursor = newCursor;
        if (cursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }

            dataValid = true;
            notifyDataSetChanged();
        } else {
            dataValid = false;
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = swapCursor(cursor);
        // The old cursor is closed only when it differs from the new one.
        if (oldCursor != null && !oldCursor.equals(cursor))
            oldCursor.close();
    }

    protected String getItemType(Cursor cursor) {
        try {
            return cursor.getString(1);
        } catch (Exception e) {
            AppLogger.error("CursorRVAdapter", () -> "Failed to read item type", e);
            return null;
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    protected boolean isCursorValid() {
        return (dataValid && cursor != null && !cursor.isClosed());
    }

    @Override
    public int getItemCount() {
        if (isCursorValid())
            return cursor.getCount();
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Throws instead of returning an id when the cursor is invalid or cannot move to the
        // position.
        if (!isCursorValid() || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        try {
            return cursor.getLong(0);
        } catch (Exception e) {
            AppLogger.error("CursorRVAdapter", () -> "Failed to read item id", e);
            return super.getItemId(position);
        }
    }

    private class CursorChangeObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // After invalidation, getItemCount reports zero until onChanged fires or a new cursor
            // is set.
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
