/*
 * Builds record cursors over the family items table, optionally joined with the members table for
 * text search. queryFiltered opens the tables, starts from the subclass restriction given by
 * getSelection, and adds a three-column LIKE search with a LEFT OUTER JOIN on members only when
 * the text is not blank and a members table exists. Results are ordered by posting date, then
 * guid, both descending. Both tables are closed in a finally block, and the result is null when
 * the query throws IOException.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.io.IOException;

public class FamilyQueryBuilder {

    private final MetadataTable itemsTable;
    private final MetadataTable membersTable;

    public FamilyQueryBuilder(FamilyItemsMetadata itemsMetadata, FamilyMembers members) {
        this.itemsTable = itemsMetadata.getTable();

        // Members may be null; then queryFiltered ignores any search text and queries the items
        // table alone.
        if(members != null) {
            this.membersTable = members.getTable();
        } else {
            membersTable = null;
        }


    }

    public RecordCursor queryAll(String[] columns) {
        return queryFiltered(columns, null);
    }

    /**
     * Example with text "ann" and no subclass selection: the selection is "name LIKE ? OR
     * member_firstname LIKE ? OR member_lastname LIKE ?" with "%ann%" three times. With a subclass
     * selection S, it becomes "S AND (name LIKE ? OR ...)", and the parentheses keep the ORs from
     * overriding S.
     */
    public RecordCursor queryFiltered(String[] columns, String text) {
        RecordCursor c;
        String orderBy = null;

        try {
            itemsTable.open();
            if(membersTable != null) {
                membersTable.open();
            }

            String innerJoin = null;
            String selection = getSelection();
            String[] selectionArgs = null;

            if(StringUtils.isNotBlank(text) && membersTable != null) {
                selection = buildSearchClause(selection);

                selectionArgs = buildLikeArgs(text);
                innerJoin = buildJoinClause();
            }

            orderBy = buildOrderClause();

            // The join string is non-null only when searching, so plain listings read the items
            // table without joining members.
            c = itemsTable.query( columns,
                                     null,
                                     selection,
                                     selectionArgs,
                                     innerJoin,
                                     null,
                                     null,
                                     orderBy,
                                     null,
                                     false);

        } catch (IOException e) {
            AppLogger.error("FamilyOrderedView", "Failed to query all items from family table", e);
            // On IOException the method returns null, so callers must handle a null cursor.
            c = null;
        }
        finally {
            try {
                itemsTable.close();
            } catch (Exception e) {
            }
            try {
                if (membersTable != null) {
                    membersTable.close();
                }
            } catch (Exception e) {
            }

        }
        return c;
    }

    private String[] buildLikeArgs(String text) {
        // One argument for each of the three placeholders, in the order name, first name, last
        // name.
        return new String[]{"%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%" };
    }

    private String buildJoinClause() {
        // LEFT OUTER JOIN keeps items whose owner matches no member_user_id, so they can still
        // match by name.
        return new StringBuffer().append(itemsTable.getTableName()).append(" LEFT OUTER JOIN ")
                    .append(membersTable.getTableName())
                    .append(" ON ").append("owner").append("=")
                    .append("member_user_id")
                    .toString();
    }

    private String buildSearchClause(String selection) {
        StringBuffer searchCriteria = new StringBuffer();
        if(selection != null) {
            searchCriteria.append(selection);
            searchCriteria.append(" AND (") ;
        }
        searchCriteria.append("name");
        searchCriteria.append(" LIKE ?") ;

        searchCriteria.append(" OR ") ;
        searchCriteria.append("member_firstname");
        searchCriteria.append(" LIKE ?") ;

        searchCriteria.append(" OR ") ;
        searchCriteria.append("member_lastname");
        searchCriteria.append(" LIKE ?") ;

        if(selection != null) {
            searchCriteria.append(")") ;
        }

        selection = searchCriteria.toString();
        return selection;
    }

    private String buildOrderClause() {
        // Produces "posting_date DESC,guid DESC"; guid breaks ties between items with the same
        // posting date.
        return new StringBuffer()
            .append("posting_date").append(" DESC,")
            .append("guid").append(" DESC").toString();
    }

    /**
     * Subclasses override this to narrow the rows; null means the search clause, if any, is used
     * without the "AND (...)" wrapper.
     */
    protected String getSelection() {
        // Basic implementation: no restrictions on the selection set
        return null;
    }
}
