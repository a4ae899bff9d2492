package com.gallavio.client.storage;

/**
 * Builds the statement that creates a table from the description of its columns, as read from an
 * existing database.
 */
public class TableSchema {

    /** A column: its name, its SQL type and whether it is the primary key. */
    public static class ColumnInfo {
        public final String name;
        public final String type;
        public final boolean primaryKey;

        public ColumnInfo(String name, String type, boolean primaryKey) {
            this.name = name;
            this.type = type;
            this.primaryKey = primaryKey;
        }
    }

    public static String buildCreateStatement(String tableName, ColumnInfo[] columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columns[i].name);
            if (columns[i].type != null && columns[i].type.length() > 0) {
                sb.append(' ').append(columns[i].type);
            }
            if (columns[i].primaryKey) {
                sb.append(" PRIMARY KEY");
            }
        }
        sb.append(");");
        return sb.toString();
    }
}
