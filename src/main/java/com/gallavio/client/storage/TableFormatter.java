/*
 * Builds a text dump of a table: its name on one line, its column names comma-separated on the
 * next, then each record's values comma-separated on its own line. The table is opened and read
 * through a cursor, and failures there are written into the text rather than thrown.
 */
package com.gallavio.client.storage;

import com.gallavio.client.source.StorageRecord;

/**
 * Writes the content of a table as text, for the debug logs: the column names on the first line,
 * then one line per record.
 */
public class TableFormatter {

    public static String format(Table table) {
        StringBuilder sb = new StringBuilder();
        sb.append(table.getName()).append('\n');
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(table.getColumnName(i));
        }
        sb.append('\n');
        RecordCursor cursor = null;
        try {
            table.open();
            cursor = table.query();
            while (cursor.hasMoreElements()) {
                StorageRecord record = cursor.nextElement();
                for (int i = 0; i < record.getFieldCount(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(record.getValue(i));
                }
                sb.append('\n');
            }
        } catch (Exception e) {
            // Lines already read stay in the output, with the error appended after them.
            sb.append("Cannot read table: ").append(e);
        } finally {
            // The cursor is still null when open or query failed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return sb.toString();
    }
}
