/*
 * Lists the items under one parent folder, optionally narrowed to names containing a substring.
 * The where text and the argument vector are built in step, so each "?" gets the value at the same
 * position. The table is then opened and queried with a sort on type and then last_update, both
 * descending.
 */
package com.gallavio.client.source.media2;

import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.Vector;

/**
 * FolderContentsQuery provides query methods to get a cursor over the items of a folder,
 * optionally filtered by name.
 */
public class FolderContentsQuery {

    private Table table;

    public FolderContentsQuery(Table table) {
        this.table = table;
    }

    public RecordCursor query(FolderInfo parentFolder, String nameFilter)
            throws IOException {
        return query(parentFolder, nameFilter, true);
    }

    public RecordCursor query(FolderInfo parentFolder, String nameFilter,
            boolean collateCaseInsensitive) throws IOException {
        StringBuffer where = new StringBuffer();
        Vector whereArgsVector = new Vector();

        // A null folder adds no parent condition, so every row in the table is eligible.
        if (parentFolder != null) {
            where.append("parent_id");
            where.append("=?");
            whereArgsVector.add(String.valueOf(parentFolder.getId()));
        }

        if (StringUtils.isNotBlank(nameFilter)) {
            // AND is needed only when the parent condition was written first; with no folder, the
            // name condition stands alone.
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("(");

            where.append("name");
            where.append(" LIKE ? )");

            // The value is wrapped in % on both sides so that it matches anywhere in the name,
            // e.g. "cat" becomes "%cat%".
            whereArgsVector.add("%" + nameFilter + "%");
        }

        StringBuffer nameSortOrder = new StringBuffer("");
        nameSortOrder.append("type")
        .append(" DESC, ").append("last_update").append(" ")
        .append(" DESC");

        String[] whereArgs = new String[whereArgsVector.size()];
        whereArgsVector.copyInto(whereArgs);

        // The table is opened before every query; close() releases it.
        table.open();
        return table.query(null, null,
                where.toString(), whereArgs, null, null, null, nameSortOrder.toString(), null, true);
    }

    public void close() throws IOException {
        table.close();
    }
    
}
