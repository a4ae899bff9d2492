package com.gallavio.dal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableSchema;
import com.gallavio.util.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class facilitates dal repositories to get a database instance,
 * either by creating the table at the first time it is
 * requested, or by migrating an old style database. 
 */
public class DatabaseHelper extends SQLiteOpenHelper {    
    /**
     * One helper per database name, so every caller that opens the same file shares one
     * SQLiteOpenHelper.
     */
    private static Map<String, DatabaseHelper> instances = new HashMap<String, DatabaseHelper>();

    private Context context;

    private DatabaseHelper(Context context, String dbName) {
        // Schema version 3; onUpgrade does nothing, so raising this number changes no tables.
        super(context, dbName, null, 3);         
        this.context = context;
    }
    
    public synchronized static DatabaseHelper getInstance(Context context, String dbName) { 
        if(!instances.containsKey(dbName)) {
            instances.put(dbName, new DatabaseHelper(context, dbName));
        }
        return instances.get(dbName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Foreign keys are only switched on for a writable database and only when it is first
        // created.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Copies the table from a separate legacy database file into this database and then deletes
     * that file. With no legacy file, it creates the table from its schema instead.
     */
    public synchronized void migrateLegacyDb(SQLiteDatabase currentDb, String legacyDbName, Table table) {

        File legacyDbFile = context.getDatabasePath(legacyDbName);

        if (legacyDbFile.exists()) {
            String tableName = table.getName();
            if(AppLogger.isLoggable(1)) {
                AppLogger.info("DatabaseHelper", "Found old db file " + legacyDbName + " for table " + tableName + ". Migrating it to single db.");
            }
            // 1. We must attach the old db to the new db
            // 2. We must get the columns of the old table.
            // 3. We must build a create statement from them and run it on the new db.
            // 4. We must move all the data from the old db to the new db.
            // 5. Finally we detach the old db from the new db.
            // After that the old db is no longer used and can be deleted.
            final String attachedDbName = "db_" + tableName;
            Cursor columnInfo = null;
            boolean migrated = false;
            try {
                // Attach old db to new db
                currentDb.execSQL("ATTACH DATABASE \"" + legacyDbFile.getPath() + "\" AS " + attachedDbName + ";");

                // Get the column info of the old table
                columnInfo = currentDb.rawQuery("PRAGMA " + attachedDbName + ".table_info(" + tableName + ");", null);
                // An empty column list means the legacy table is missing, so nothing is created or
                // copied.
                if (columnInfo.moveToFirst()) {
                    // Count columns
                    int columnCount = columnInfo.getCount();
                    // Build the columns for table create statement
                    TableSchema.ColumnInfo[] columns = new TableSchema.ColumnInfo[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        columnInfo.moveToPosition(i);
                        // Build columns
                        columns[i] = new TableSchema.ColumnInfo(
                                columnInfo.getString(columnInfo.getColumnIndex("name")),
                                columnInfo.getString(columnInfo.getColumnIndex("type")),
                                columnInfo.getInt(columnInfo.getColumnIndex("pk")) == 1
                        );
                    }

                    // Run create statement on current db
                    String createTableStatement = TableSchema.buildCreateStatement(tableName, columns);
                    if (AppLogger.isLoggable(1)) {
                        AppLogger.info("DatabaseHelper", "Creating table in new db with query: " + createTableStatement);
                    }
                    currentDb.execSQL(createTableStatement);

                    if (AppLogger.isLoggable(1)) {
                        AppLogger.info("DatabaseHelper", "Migrating data");
                    }

                    // Move data
                    currentDb.execSQL("INSERT INTO " + tableName + " SELECT * FROM " + attachedDbName + "." + tableName + ";");
                }
                if (AppLogger.isLoggable(1)) {
                    AppLogger.info("DatabaseHelper", "Migrating succeeded");
                }
                migrated = true;
            } catch (Exception e) {
                AppLogger.error(DatabaseHelper.class.getSimpleName(), "Failed to migrate table " + tableName, e);
            } finally {
                if(columnInfo != null) {
                    try { columnInfo.close(); } catch (Exception e) {}
                }
                // Detach runs even after a failure, so the alias does not stay attached to the
                // current database.
                try {
                    currentDb.execSQL("DETACH " + attachedDbName + ";");
                } catch (Exception e) {
                    AppLogger.error(DatabaseHelper.class.getSimpleName(), "Failed to detach table " + tableName, e);
                }
            }
            if (migrated) {
                if(AppLogger.isLoggable(1)) {
                    AppLogger.info("DatabaseHelper", "Deleting " + legacyDbName + " after migration");
                }
                // The legacy file is kept when the migration failed, so its data is not lost.
                legacyDbFile.delete();
            }
        } else {
            // Create table
            currentDb.execSQL(createTableSql(table));
        }
    }

    protected String createTableSql(Table table) {
        StringBuffer query =  new StringBuffer();
        query.append("CREATE TABLE IF NOT EXISTS");
        query.append(" ");
        query.append(table.getName());
        query.append(" ");
        query.append("(");
        int count = 0;
        List<String> uniques = new ArrayList<String>();
        for (int i = 0; i < table.getColumnCount() ; i++) {
            String column = table.getColumnName(i);
            if (i > 0) {
                query.append(", ");
            }
            // The flags are assumed to have one entry per column when they are not null.
            int[] flags = table.getUniqueFlags();
            // bit 1 marks a unique column
            if(flags != null && (flags[i] & 1) != 0) {
                uniques.add(column);
            }
            query.append(column);
            query.append(" ");
            // Any other column type gets no SQL type.
            switch (table.getColumnType(i)) {
                case 0: { // string
                    query.append("text");
                    break;
                }
                case 1: { // integer
                    query.append("integer");
                    break;
                }
                case 2: { // string, case insensitive
                    query.append("text");
                    query.append(" ");
                    query.append("collate nocase");
                    break;
                }
            }
            if (i == table.getPrimaryKeyIndex()) {
                query.append(" ");
                query.append("PRIMARY KEY");
                if (table.getPrimaryKeyPolicy().isAutoIncrement()) {
                    // SQLite allows AUTOINCREMENT only on an integer primary key, so any other key
                    // type is rejected here.
                    if (table.getColumnType(table.getPrimaryKeyIndex()) != 1) {
                        throw new IllegalArgumentException("Autoincrement can only be applied to long keys");
                    }
                    query.append(" ");
                    query.append("AUTOINCREMENT");
                }
            }
        }
        // All flagged columns form one composite UNIQUE constraint, not one constraint per column.
        if(uniques.size() > 0) {
            query.append(", ").append("UNIQUE").append("(");
            for(String unique : uniques) {
                if (count > 0) {
                    query.append(", ");
                }
                query.append(unique);
                count++;
            }
            query.append(")");
        }
        query.append(");");
        return query.toString();
    }
}
