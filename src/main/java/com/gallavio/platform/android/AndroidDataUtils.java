package com.gallavio.platform.android;

import android.database.Cursor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.platform.database.CursorUtils;
import com.gallavio.util.AppLogger;

/**
 * This class contains method to be used on mobile platforms.
 *
 */
public class AndroidDataUtils {

    private static final String TAG_LOG = "AndroidDataUtils";

    /**
     * Find the row with the given id and place the cursor on that row.
     *
     * @param cursor the cursor to move
     * @param id the id to look for in the "id" column
     */
    public static void seekToId(Cursor cursor, Long id) {
        seekToId(cursor, id, "id");
    }

    /**
     * Linear scan from the first row; a cursor of n rows costs up to n reads. The column must
     * exist, otherwise getColumnIndexOrThrow throws before the cursor moves.
     */
    public static void seekToId(Cursor cursor, Long id, String column) {
        AppLogger.debug(TAG_LOG, "Seeking id " + id);

        int idColumnIndex = cursor.getColumnIndexOrThrow(column);
        cursor.moveToFirst();
        AppLogger.debug(TAG_LOG, "Moved to first item ");
        while (!cursor.isAfterLast()) {
            long currentId = cursor.getLong(idColumnIndex);
            // id is a Long, so this compares by unboxing; a null id throws here rather than
            // matching nothing.
            if (currentId == id) {
                AppLogger.debug(TAG_LOG, "found item with id "
                        + id + " at position "
                        + cursor.getPosition() + "/" + cursor.getCount());
                break;
            } else {
                cursor.moveToNext();
            }
        }
        // After the loop the cursor is either on the matching row or after the last one; an empty
        // cursor lands here too.
        if (cursor.isAfterLast()) {
            AppLogger.debug(TAG_LOG, "unable to find itm wit id " + id
                    + ", going back to before first");
            // Not found: move the cursor before the first row
            cursor.moveToPosition(-1);
        }
    }

    /**
     * Gets the label at the current position of the given cursor
     *
     * @param cursor the label cursor
     */
    public static Label getCurrentLabel(Cursor cursor) {
        Label label = null;
        // Returns null for a null cursor or one past its end, so callers must check before using
        // the label.
        if (cursor != null && !cursor.isAfterLast()) {
            // This must be a label cursor
            label = Labels.toLabel(CursorUtils.readCurrentRow(cursor, Controller.getInstance().
                            getLabels().getLabelsTable().getColumns()));
        }
        return label;
    }

    /**
     * Returns the column type associated to the value contained in the cursor
     * @param cursor the given cursor
     * @param columnIndex the column index
     * @return the column type associated
     */
    public static int getColumnType(Cursor cursor, int columnIndex) {
        return cursor.getType(columnIndex);
    }
}
