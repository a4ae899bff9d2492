/*
 * Implements the abstract database for Room. It creates both transfer tables on a fresh install,
 * checks on open that the stored tables match the expected columns, and lazily creates one DAO of
 * each kind bound to this database. createOpenHelper wires a RoomOpenHelper delegate for schema
 * version 5 into the configured SQLite helper factory, so creation, opening, migration and
 * validation callbacks all pass through the delegate. clearAllTables wipes the table contents, and
 * the invalidation tracker watches both tables so that observers learn of writes.
 */
package com.gallavio.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.gallavio.transfer.pending.PendingDownloadDaoImpl;
import com.gallavio.transfer.upload.PendingUploadDaoImpl;
import com.gallavio.transfer.pending.PendingDownloadDao;
import com.gallavio.transfer.upload.PendingUploadDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile, so that a DAO published by one thread under the lock is seen fully built by other
   * threads on the unlocked fast path.
   */
  private volatile PendingUploadDao uploadDao;

  private volatile PendingDownloadDao downloadDao;

  /**
   * Maps each DAO interface to the type converter classes its implementation reports needing, so
   * that Room can supply them.
   */
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    HashMap<Class<?>, List<Class<?>>> daoMap = new HashMap<>();
    daoMap.put(PendingUploadDao.class, PendingUploadDaoImpl.getRequiredConverters());
    daoMap.put(PendingDownloadDao.class, PendingDownloadDaoImpl.getRequiredConverters());
    return daoMap;
  }

  @Override
  public PendingDownloadDao pendingDownloadDao() {
    if (downloadDao != null) {
      return downloadDao;
    } else {
      // Double-checked locking: the field is tested again under the lock because another thread
      // may have created the DAO between the first check and acquiring the lock.
      synchronized(this) {
        if(downloadDao == null) {
          downloadDao = new PendingDownloadDaoImpl(this);
        }
        return downloadDao;
      }
    }
  }

  @Override
  public PendingUploadDao pendingUploadDao() {
    if (uploadDao != null) {
      return uploadDao;
    } else {
      synchronized(this) {
        if(uploadDao == null) {
          uploadDao = new PendingUploadDaoImpl(this);
        }
        return uploadDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so a failure rolls back and leaves neither table
      // partly cleared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PendingUpload`");
      _db.execSQL("DELETE FROM `PendingDownload`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes logged pages into the main file.
      // VACUUM runs only outside a transaction because SQLite rejects it inside one, and it
      // reclaims the space freed by the deletes.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    HashMap<String, String> shadowTablesMap = new HashMap<>(0);
    HashMap<String, Set<String>> viewTables = new HashMap<>(0);
    // No shadow tables or views exist, so only the two tables are tracked, by name.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "PendingUpload","PendingDownload");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 5 is the schema version, which is the version the migrations in AppDatabase lead to.
    RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Columns here must match those the migrations add and those listed in onValidateSchema;
        // both tables use the composite key (item_id, refreshable_id).
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PendingUpload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_server_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, `is_mandatory_email_not_set` INTEGER NOT NULL, `is_terms_and_condition_not_accepted` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PendingDownload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `forced_directory` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_device_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Storing the identity hash lets Room compare it on later opens with the hash passed to
        // RoomOpenHelper below, and so detect a schema that changed without a version bump.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '61635bed46a73833eacf27bb820bf1b3')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `PendingUpload`");
        _db.execSQL("DROP TABLE IF EXISTS `PendingDownload`");
        // The null guard skips notification when there is no callback list; otherwise each
        // registered callback learns that the tables were dropped destructively.
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker is set up before user callbacks
        // run, so callbacks can already query and be observed.
        AppDatabase_Impl.this.mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Room's FTS sync triggers are dropped ahead of migration; none of this schema's tables is
        // an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected columns are keyed by name, so the comparison ignores column order and columns
        // appended by ALTER TABLE in migrations still match. Each Column gives the type, the NOT
        // NULL flag and the primary-key position, where 1 and 2 mark item_id and refreshable_id as
        // the key in that order.
        final HashMap<String, TableInfo.Column> _columnsPendingUpload = new HashMap<String, TableInfo.Column>(13);
        _columnsPendingUpload.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 1, null, 1));
        _columnsPendingUpload.put("refreshable_id", new TableInfo.Column("refreshable_id", "INTEGER", true, 2, null, 1));
        _columnsPendingUpload.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
        _columnsPendingUpload.put("media_type", new TableInfo.Column("media_type", "TEXT", false, 0, null, 1));
        _columnsPendingUpload.put("is_manual", new TableInfo.Column("is_manual", "INTEGER", true, 0, null, 1));
        _columnsPendingUpload.put("is_forced", new TableInfo.Column("is_forced", "INTEGER", true, 0, null, 1));
        _columnsPendingUpload.put("is_large_item", new TableInfo.Column("is_large_item", "INTEGER", true, 0, null, 1));
        _columnsPendingUpload.put("is_low_priority", new TableInfo.Column("is_low_priority", "INTEGER", true, 0, null, 1));
        _columnsPendingUpload.put("is_failed", new TableInfo.Column("is_failed", "INTEGER", true, 0, null, 1));
        _columnsPendingUpload.put("is_server_full", new TableInfo.Column("is_server_full", "INTEGER", true, 0, null, 1));
        _columnsPendingUpload.put("is_pause_forced", new TableInfo.Column("is_pause_forced", "INTEGER", true, 0, null, 1));
        _columnsPendingUpload.put("is_mandatory_email_not_set", new TableInfo.Column("is_mandatory_email_not_set", "INTEGER", true, 0, null, 1));
        _columnsPendingUpload.put("is_terms_and_condition_not_accepted", new TableInfo.Column("is_terms_and_condition_not_accepted", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingUpload = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingUpload = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPendingUpload = new TableInfo("PendingUpload", _columnsPendingUpload, _foreignKeysPendingUpload, _indicesPendingUpload);
        // The actual table is read from the database and compared; on a mismatch the result
        // carries the expected and found descriptions, and Room refuses to open the database.
        final TableInfo _existingPendingUpload = TableInfo.read(_db, "PendingUpload");
        if (! _infoPendingUpload.equals(_existingPendingUpload)) {
          return new RoomOpenHelper.ValidationResult(false, "PendingUpload(com.gallavio.transfer.upload.PendingUpload).\n"
                  + " Expected:\n" + _infoPendingUpload + "\n"
                  + " Found:\n" + _existingPendingUpload);
        }
        // PendingDownload is checked the same way, and only once PendingUpload has passed.
        final HashMap<String, TableInfo.Column> _columnsPendingDownload = new HashMap<String, TableInfo.Column>(12);
        _columnsPendingDownload.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 1, null, 1));
        _columnsPendingDownload.put("refreshable_id", new TableInfo.Column("refreshable_id", "INTEGER", true, 2, null, 1));
        _columnsPendingDownload.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
        _columnsPendingDownload.put("media_type", new TableInfo.Column("media_type", "TEXT", false, 0, null, 1));
        _columnsPendingDownload.put("forced_directory", new TableInfo.Column("forced_directory", "TEXT", false, 0, null, 1));
        _columnsPendingDownload.put("is_manual", new TableInfo.Column("is_manual", "INTEGER", true, 0, null, 1));
        _columnsPendingDownload.put("is_forced", new TableInfo.Column("is_forced", "INTEGER", true, 0, null, 1));
        _columnsPendingDownload.put("is_large_item", new TableInfo.Column("is_large_item", "INTEGER", true, 0, null, 1));
        _columnsPendingDownload.put("is_low_priority", new TableInfo.Column("is_low_priority", "INTEGER", true, 0, null, 1));
        _columnsPendingDownload.put("is_failed", new TableInfo.Column("is_failed", "INTEGER", true, 0, null, 1));
        _columnsPendingDownload.put("is_device_full", new TableInfo.Column("is_device_full", "INTEGER", true, 0, null, 1));
        _columnsPendingDownload.put("is_pause_forced", new TableInfo.Column("is_pause_forced", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingDownload = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingDownload = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPendingDownload = new TableInfo("PendingDownload", _columnsPendingDownload, _foreignKeysPendingDownload, _indicesPendingDownload);
        final TableInfo _existingPendingDownload = TableInfo.read(_db, "PendingDownload");
        if (! _infoPendingDownload.equals(_existingPendingDownload)) {
          return new RoomOpenHelper.ValidationResult(false, "PendingDownload(com.gallavio.transfer.download.PendingDownload).\n"
                  + " Expected:\n" + _infoPendingDownload + "\n"
                  + " Found:\n" + _existingPendingDownload);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "61635bed46a73833eacf27bb820bf1b3", "cbb29ae3868e56e0a58ccea762d2bfc9");
    // The factory from the Room configuration creates the real SQLite helper, with the
    // RoomOpenHelper installed as its callback so that open, create and upgrade events reach the
    // delegate above.
    final SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    builder.name(config.name);
    builder.callback(openHelper);
    return config.sqliteOpenHelperFactory.create(builder.build());
  }
}
