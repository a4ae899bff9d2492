/*
 * Gives out one SQLiteOpenHelper per database name and builds the tables inside that database.
 * migrateTable takes the database the caller passes in. If an older standalone database file
 * exists for the table, it attaches that file, recreates the table from the old column list,
 * copies every row across and deletes the old file only after a successful copy. Otherwise it
 * creates the table from the ContactsTable schema through buildCreateTableSql. The Context stored
 * at construction is what resolves old file paths.
 */
package com.gallavio.contacts.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gallavio.util.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ContactsDatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    /**
     * Cache of helpers keyed by database name and guarded by the synchronized getInstance; a later
     * call with the same name returns the first helper, which keeps the Context it was first
     * given.
     */
    private static Map<String, ContactsDatabaseHelper> instances = new HashMap<String, ContactsDatabaseHelper>();

    /**
     * Passed to SQLiteOpenHelper as the schema version; onUpgrade does nothing, so raising it
     * alters no tables.
     */
    private static final int DATABASE_VERSION = 3;

    public synchronized static ContactsDatabaseHelper getInstance(Context context, String dbName) {
        if (! instances.containsKey(dbName)) {
            instances.put(dbName, new ContactsDatabaseHelper(context, dbName));
        }
        return instances.get(dbName);
    }

    private ContactsDatabaseHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Moves a table from an old separate database file into this database,
     * or creates the table if no such file exists
     *
     *
     * @param db
     * @param dbFile
     * @param table
     */
    public synchronized void migrateTable(SQLiteDatabase db, String dbFile, ContactsTable table) {
        // Resolves the bare file name inside the app's database directory, so dbFile is a name,
        // not a full path.
        File oldDb = context.getDatabasePath(dbFile);
        if (oldDb.exists()) {
            String tableName = table.getTableName();
            if (AppLogger.isLoggable(1)) {
                AppLogger.info("ContactsDatabaseHelper",
                        "Found old db file " + dbFile
                    + " for table " + tableName
                    + ". Migrating it to single db.");
            }
            // Schema alias for the attached file, e.g. table "contacts" is attached as db_contacts
            // and read as db_contacts.contacts.
            String dbName = "db_" + tableName;
            Cursor cursor = null;
            boolean migrated = false;
            try {
                String query = "ATTACH DATABASE \"" + oldDb.getPath() + "\" AS " + dbName + ";";
                db.execSQL(query);
                // Read the columns of the old table
                query = "PRAGMA "
                    + dbName + "." + "table_info(" + tableName + ");";

                // table_info returns one row per column of the old table, in declaration order,
                // with its name, declared type and pk position.
                cursor = db.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    // Fill columns list
                    int colNum = cursor.getCount();
                    com.gallavio.client.storage.TableSchema.ColumnInfo[] cols = new com.gallavio.client.storage.TableSchema.ColumnInfo[colNum];
                    for (int i = 0; i < colNum; i++) {
                        cursor.moveToPosition(i);
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String type = cursor.getString(cursor.getColumnIndex("type"));
                        // SQLite reports pk as the column's 1-based position in the primary key,
                        // so only a pk value of exactly 1 is passed on as a key column.
                        int isPk = cursor.getInt(cursor.getColumnIndex("pk"));
                        com.gallavio.client.storage.TableSchema.ColumnInfo col = new com.gallavio.client.storage.TableSchema.ColumnInfo(name, type, isPk == 1);
                        cols[i] = col;
                    }

                    query = com.gallavio.client.storage.TableSchema.buildCreateStatement(tableName, cols);
                    if (AppLogger.isLoggable(1)) {
                        AppLogger.info("ContactsDatabaseHelper", "Creating table in new db with query: " + query);
                    }
                    db.execSQL(query);
                    if (AppLogger.isLoggable(1)) {
                        AppLogger.info("ContactsDatabaseHelper", "Migrating data");
                    }
                    query = "INSERT INTO " + tableName + " SELECT * FROM " + dbName + "." + tableName + ";";
                    db.execSQL(query);
                }
                if (AppLogger.isLoggable(1)) {
                    AppLogger.info("ContactsDatabaseHelper", "Migrating succeeded");
                }
                // Reached only when no statement threw; failures are logged and swallowed, so the
                // caller never sees an exception and the old file stays.
                migrated = true;
            } catch (Exception e) {
                AppLogger.error("ContactsDatabaseHelper", "Failed to migrate table " + tableName, e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ex) {
                        // Ignore exception
                    }
                }
                // Detaches even after a failure, which frees the alias for a later attach; a
                // failed detach is only logged.
                try {
                    String query = "DETACH " + dbName + ";";
                    db.execSQL(query);
                } catch (Exception ex) {
                    AppLogger.error("ContactsDatabaseHelper", "Failed to detach table " + tableName, ex);
                }
            }
            if (AppLogger.isLoggable(1)) {
                AppLogger.info("ContactsDatabaseHelper", "Deleting " + dbFile
                        + " after migration");
            }
            // Runs only if migration succeeded, so the old file is kept when rows were not copied.
            if (migrated) {
                oldDb.delete();
            }
        } else {
            // No old file: the table is built from the ContactsTable schema, and IF NOT EXISTS
            // keeps repeated calls harmless.
            String ddl = buildCreateTableSql(table);
            db.execSQL(ddl);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (! db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No upgrade is performed so far
     }

    /**
     * Example: fields id and name, types 1 and 2, key index 0, autoincrement on and flags {0,1}
     * give "CREATE TABLE IF NOT EXISTS t (id integer PRIMARY KEY AUTOINCREMENT, name text collate
     * nocase, UNIQUE(name));".
     */
    protected String buildCreateTableSql(ContactsTable table) {
        StringBuffer sb = new StringBuffer();

        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(table.getTableName()).append(" (");
        List<String> uniqueFields = new ArrayList<String>();
        for (int i = 0; i < table.getFieldCount(); i++) {
            String fieldName = table.getFieldName(i);
            if (i > 0) {
                sb.append(", ");
            }
            // The flags array may be null, since the shorter ContactsTable constructor passes
            // null; then no UNIQUE clause is produced.
            int[] fieldFlags = table.getFieldFlags();
            if (fieldFlags != null) {
                // flag 1 marks a unique field
                if ((fieldFlags[i] & 1) != 0) {
                    uniqueFields.add(fieldName);
                }
            }
            sb.append(fieldName);
            sb.append(" ");
            // Type codes 0, 1 and 2 map to text, integer and case-insensitive text; any other code
            // appends nothing, leaving the column without a declared type.
            switch (table.getFieldType(i)) {
                case 0:
                    sb.append("text");
                    break;
                case 2:
                    sb.append("text collate nocase");
                    break;
                case 1:
                    sb.append("integer");
                    break;
            }
            if (i == table.getKeyIndex()) {
                sb.append(" PRIMARY KEY");
                if (table.getSchema().isAutoIncrement()) {
                    // An autoincrement key must have type 1; anything else throws
                    // IllegalArgumentException and no statement is returned.
                    if (table.getFieldType(table.getKeyIndex()) != 1) {
                        throw new IllegalArgumentException("Autoincrement can only be applied to long keys");
                    }
                    sb.append(" AUTOINCREMENT");
                }
            }
        }
        // All unique-flagged fields share one combined constraint, e.g. UNIQUE(a, b), not one
        // constraint per field.
        if (uniqueFields.size() > 0) {
            sb.append(", UNIQUE(");
            int f = 0;
            for (String field : uniqueFields) {
                if (f > 0) {
                    sb.append(", ");
                }
                sb.append(field);
                f++;
            }
            sb.append(")");
        }
        sb.append(");");
        return sb.toString();
    }
}
