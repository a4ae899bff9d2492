/*
 * Exposes the rows of a call-log cursor as a playback of item locations tagged with one source
 * context. Each row's id, read from the "id" or "_id" column, becomes an ItemLocation. Listing all
 * items restores the cursor's previous position afterwards. Item removal always returns false, and
 * reset closes the cursor the playback was given.
 */
package com.gallavio.android.controller;

import android.database.Cursor;

import app.db.SourceContext;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.Playback;

public class CallLogCursorPlayback extends Playback {
    private SourceContext source;
    private final Cursor cursor;
    private String idColumn;

    public CallLogCursorPlayback(Cursor cursor, SourceContext source) {
        this.source = source;
        // Prefers an "id" column and falls back to "_id" when getColumnIndex reports -1.
        if (cursor.getColumnIndex("id") != -1) {
            idColumn = "id";
        } else {
            idColumn = "_id";
        }
        this.cursor = cursor;
        // A cursor before the first or after the last row is moved to the first row, so the stored
        // position is a real row index, or 0 for an empty cursor.
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            cursor.moveToFirst();
            this.position = new Position(0, 0L);
        }
        this.position = new Position(cursor.getPosition(), 0L);
    }

    @Override
    public ItemLocation itemAt(Position position) {
        // A start position, or an index the cursor cannot move to, yields ItemLocation.EMPTY
        // instead of an exception.
        if (!position.isStart() && cursor.moveToPosition(position.getIndex())) {
            return new ItemLocation(
                    cursor.getLong(cursor.getColumnIndexOrThrow(idColumn)),
                    source);
        } else {
            return ItemLocation.EMPTY;
        }
    }

    @Override
    public ItemLocation[] getItems() {
        ItemLocation[] items = null;
        int itemsSize = getSize();
        int oldPosition = cursor.getPosition();
        int idColumnIndex = cursor.getColumnIndexOrThrow(idColumn);
        items = new ItemLocation[itemsSize];
        // An empty cursor skips the loop, and since getCount is 0 the returned array has length 0.
        if (!cursor.moveToFirst()) {
        } else {
            int i = 0;
            do {
                items[i] = new ItemLocation(cursor.getLong(idColumnIndex),
                        source);
                i++;
                if (!cursor.moveToNext()) {
                    break;
                }
            } while (i < itemsSize);
        }
        // Puts the cursor back where it was, so iterating here does not disturb itemAt users.
        cursor.moveToPosition(oldPosition);
        return items;
    }

    @Override
    public void reset() {
        cursor.close();
    }

    @Override
    public int getSize() {
        return cursor.getCount();
    }

    /**
     * Disable item removal from items list.
     *
     * @return always false, no item is removed.
     */
    @Override
    public boolean removeItem(Long id, SourceContext source) {
        return false;
    }
}
