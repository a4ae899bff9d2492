/*
 * Keeps the upload queue in the PendingUpload table through Room. Each write method wraps one
 * adapter or shared statement in a transaction, and each read maps cursor rows into PendingUpload
 * objects column by column. The constructor builds the insert, delete and update adapters and five
 * reusable statements once, and later calls borrow them against the same RoomDatabase. Flag
 * columns hold 1 or 0. Each count method reads the same flag column that a clear method resets,
 * and queryNextUpload picks the single row to send next. The Flowable methods re-run their query
 * whenever the table is written.
 */
package com.gallavio.transfer.upload;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every method here runs against the one RoomDatabase passed to the constructor, and no other
 * state is kept between calls.
 */
public final class PendingUploadDaoImpl extends PendingUploadDao {
  /**
   * Every adapter, shared statement and query runs against this database, and a transaction opened
   * on it covers whichever adapter call sits between begin and end.
   */
  private final RoomDatabase __db;
  /**
   * Writes rows with INSERT OR REPLACE, so inserting an upload whose item_id and refreshable_id
   * (the pair the delete and update statements match on) already exist overwrites that row, flags
   * included, instead of failing.
   */
  private final EntityInsertionAdapter<PendingUpload> __insertionAdapterOfPendingUpload;
  /**
   * Deletes match rows only by item_id and refreshable_id, so the other fields of the passed
   * object play no part.
   */
  private final EntityDeletionOrUpdateAdapter<PendingUpload> __deletionAdapterOfPendingUpload;
  /**
   * Updates match on the same key pair, so an object whose pair has no row changes nothing and
   * adds nothing.
   */
  private final EntityDeletionOrUpdateAdapter<PendingUpload> __updateAdapterOfPendingUpload;
  /**
   * Each SharedSQLiteStatement compiles its SQL once and hands that statement out through acquire
   * and release, compiling another only while the first is in use.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearFailedUploads;
  private final SharedSQLiteStatement __preparedStmtOfClearEmailNotSetUploads;
  private final SharedSQLiteStatement __preparedStmtOfClearServerFullUploads;
  private final SharedSQLiteStatement __preparedStmtOfClearTermsNotAcceptedUploads;
  private final SharedSQLiteStatement __preparedStmtOfClearUploads;
  public PendingUploadDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingUpload = new EntityInsertionAdapter<PendingUpload>(__db) {
      @Override
      public String createQuery() {
        // The 13 placeholders follow the column list in order, and bind fills them by position 1
        // to 13, so adding or moving a column means changing both together.
        return "INSERT OR REPLACE INTO `PendingUpload` (`item_id`,`refreshable_id`,`date`,`media_type`,`is_manual`,`is_forced`,`is_large_item`,`is_low_priority`,`is_failed`,`is_server_full`,`is_pause_forced`,`is_mandatory_email_not_set`,`is_terms_and_condition_not_accepted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingUpload value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
        stmt.bindLong(3, value.getDate());
        // media_type is the only value checked for null; a null is stored as SQL NULL and reads
        // back as null.
        if (value.getMediaType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaType());
        }
        final int _tmp;
        // Booleans are stored as 1 or 0; the readers turn any nonzero value back into true.
        _tmp = value.isManual() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isForced() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isLargeItem() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isLowPriority() ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isFailed() ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isServerFull() ? 1 : 0;
        stmt.bindLong(10, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isPauseForced() ? 1 : 0;
        stmt.bindLong(11, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isEmailNotSet() ? 1 : 0;
        stmt.bindLong(12, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.isTermsNotAccepted() ? 1 : 0;
        stmt.bindLong(13, _tmp_8);
      }
    };
    this.__deletionAdapterOfPendingUpload = new EntityDeletionOrUpdateAdapter<PendingUpload>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PendingUpload` WHERE `item_id` = ? AND `refreshable_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingUpload value) {
        // Only the key pair is bound; handle and handleMultiple run this statement once per
        // object.
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
      }
    };
    this.__updateAdapterOfPendingUpload = new EntityDeletionOrUpdateAdapter<PendingUpload>(__db) {
      @Override
      public String createQuery() {
        // Sets every column, keys included, and finds the row by the key pair from the same
        // object, so the key columns are rewritten with their own values.
        return "UPDATE OR REPLACE `PendingUpload` SET `item_id` = ?,`refreshable_id` = ?,`date` = ?,`media_type` = ?,`is_manual` = ?,`is_forced` = ?,`is_large_item` = ?,`is_low_priority` = ?,`is_failed` = ?,`is_server_full` = ?,`is_pause_forced` = ?,`is_mandatory_email_not_set` = ?,`is_terms_and_condition_not_accepted` = ? WHERE `item_id` = ? AND `refreshable_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingUpload value) {
        // Positions 1 to 13 bind the same way as the insert; positions 14 and 15 feed the WHERE
        // clause.
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
        stmt.bindLong(3, value.getDate());
        if (value.getMediaType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaType());
        }
        final int _tmp;
        _tmp = value.isManual() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isForced() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isLargeItem() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isLowPriority() ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isFailed() ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isServerFull() ? 1 : 0;
        stmt.bindLong(10, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.isPauseForced() ? 1 : 0;
        stmt.bindLong(11, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.isEmailNotSet() ? 1 : 0;
        stmt.bindLong(12, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.isTermsNotAccepted() ? 1 : 0;
        stmt.bindLong(13, _tmp_8);
        // The WHERE keys come from the same object as the SET values, so this update cannot move a
        // row to a different key.
        stmt.bindLong(14, value.getItemId());
        stmt.bindLong(15, value.getRefreshableId());
      }
    };
    this.__preparedStmtOfClearFailedUploads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Resets failed marks so those rows pass the is_failed = 0 filter in queryNextUpload
        // again; rows not marked are left alone.
        final String _query = "UPDATE PendingUpload SET is_failed = 0 WHERE is_failed = 1";
        return _query;
      }
    };
    this.__preparedStmtOfClearEmailNotSetUploads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // countEmailNotSetUploads reads the same column, so the clear and the count pair up.
        final String _query = "UPDATE PendingUpload SET is_mandatory_email_not_set = 0 WHERE is_mandatory_email_not_set = 1";
        return _query;
      }
    };
    this.__preparedStmtOfClearServerFullUploads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the marks that countServerFullUploads counts; queryNextUpload does not filter on
        // this column.
        final String _query = "UPDATE PendingUpload SET is_server_full = 0 WHERE is_server_full = 1";
        return _query;
      }
    };
    this.__preparedStmtOfClearTermsNotAcceptedUploads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // countTermsNotAcceptedUploads counts the same column.
        final String _query = "UPDATE PendingUpload SET is_terms_and_condition_not_accepted = 0 WHERE is_terms_and_condition_not_accepted = 1";
        return _query;
      }
    };
    this.__preparedStmtOfClearUploads = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every queued upload is dropped, whatever its flags.
        final String _query = "DELETE FROM PendingUpload";
        return _query;
      }
    };
  }

  /**
   * No type converters are needed because every column maps to a long, int, String or boolean.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteUpload(final PendingUpload item) {
    // Room throws here when called on the main thread unless the database was built to allow
    // main-thread queries; the other blocking methods make the same check.
    __db.assertNotMainThread();
    // If the delete throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls it back.
    __db.beginTransaction();
    try {
      __deletionAdapterOfPendingUpload.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUpload(final PendingUpload item) {
    // Same transaction pattern as deleteUpload; an object with no matching row leaves the table
    // unchanged without an error.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __updateAdapterOfPendingUpload.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertUpload(final PendingUpload item) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // A row already holding this key pair is replaced, so an upload re-inserted for a queued
      // item loses its earlier flags.
      __insertionAdapterOfPendingUpload.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteUploads(final Iterable<PendingUpload> items) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // All deletes share one transaction: for items A, B and C where B throws, A's delete is
      // rolled back and C's never runs.
      __deletionAdapterOfPendingUpload.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertUploads(final Iterable<PendingUpload> items) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // The inserts share one transaction, so a list is either fully queued or, if any insert
      // throws, not queued at all.
      __insertionAdapterOfPendingUpload.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected Flowable<List<PendingUpload>> loadAllUploads() {
    // The SQL has no arguments, so the same statement serves every re-run of the query.
    final String _sql = "SELECT * FROM PendingUpload";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom re-runs call() each time a write invalidates the PendingUpload table and emits a
    // fresh list; false means the query is not wrapped in a transaction.
    return RxRoom.createFlowable(__db, false, new String[]{"PendingUpload"}, new Callable<List<PendingUpload>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<PendingUpload> call() throws Exception {
        // The cursor is opened anew on each run and closed in finally, while the statement stays
        // bound for the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the order SELECT * returns them in does not matter;
          // a missing column throws instead of reading the wrong one.
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
          final int _cursorIndexOfRefreshableId = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshable_id");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
          final int _cursorIndexOfIsManual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manual");
          final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
          final int _cursorIndexOfIsLargeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_large_item");
          final int _cursorIndexOfIsLowPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "is_low_priority");
          final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_failed");
          final int _cursorIndexOfIsServerFull = CursorUtil.getColumnIndexOrThrow(_cursor, "is_server_full");
          final int _cursorIndexOfIsPauseForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pause_forced");
          final int _cursorIndexOfIsEmailNotSet = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory_email_not_set");
          final int _cursorIndexOfIsTermsNotAccepted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_terms_and_condition_not_accepted");
          // getCount sizes the list up front; an empty table yields an empty list, never null.
          final List<PendingUpload> _result = new ArrayList<PendingUpload>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PendingUpload _item;
            _item = new PendingUpload();
            final long _tmpItemId;
            _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
            _item.setItemId(_tmpItemId);
            final int _tmpRefreshableId;
            // refreshable_id is read as an int while item_id and date are read as longs.
            _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
            _item.setRefreshableId(_tmpRefreshableId);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            _item.setDate(_tmpDate);
            final String _tmpMediaType;
            // A NULL media_type stays null rather than becoming an empty string.
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
            }
            _item.setMediaType(_tmpMediaType);
            final boolean _tmpIsManual;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsManual);
            // Any nonzero value counts as true, not only 1.
            _tmpIsManual = _tmp != 0;
            _item.setManual(_tmpIsManual);
            final boolean _tmpIsForced;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsForced);
            _tmpIsForced = _tmp_1 != 0;
            _item.setForced(_tmpIsForced);
            final boolean _tmpIsLargeItem;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsLargeItem);
            _tmpIsLargeItem = _tmp_2 != 0;
            _item.setLargeItem(_tmpIsLargeItem);
            final boolean _tmpIsLowPriority;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsLowPriority);
            _tmpIsLowPriority = _tmp_3 != 0;
            _item.setLowPriority(_tmpIsLowPriority);
            final boolean _tmpIsFailed;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsFailed);
            _tmpIsFailed = _tmp_4 != 0;
            _item.setFailed(_tmpIsFailed);
            final boolean _tmpIsServerFull;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsServerFull);
            _tmpIsServerFull = _tmp_5 != 0;
            _item.setServerFull(_tmpIsServerFull);
            final boolean _tmpIsPauseForced;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsPauseForced);
            _tmpIsPauseForced = _tmp_6 != 0;
            _item.setPauseForced(_tmpIsPauseForced);
            final boolean _tmpIsEmailNotSet;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsEmailNotSet);
            _tmpIsEmailNotSet = _tmp_7 != 0;
            _item.setEmailNotSet(_tmpIsEmailNotSet);
            final boolean _tmpIsTermsNotAccepted;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfIsTermsNotAccepted);
            _tmpIsTermsNotAccepted = _tmp_8 != 0;
            _item.setTermsNotAccepted(_tmpIsTermsNotAccepted);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Flowable<Integer> observeUploadCount() {
    // COUNT(*) always returns exactly one non-null row, so subscribers get 0 for an empty table
    // and the null branches below do not fire for this query.
    final String _sql = "SELECT COUNT(*) FROM PendingUpload";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Emits again after any write to the table, even when the count is unchanged;
    // PendingUploadRepository drops the repeats.
    return RxRoom.createFlowable(__db, false, new String[]{"PendingUpload"}, new Callable<Integer>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public void clearUploads() {
    __db.assertNotMainThread();
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it goes back to the pool even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearUploads.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearUploads.release(_stmt);
    }
  }

  @Override
  public Integer countFailedUploads() {
    // Runs once and returns, unlike the Flowable queries, so the statement is released in finally
    // together with the cursor.
    final String _sql = "SELECT COUNT(*) FROM PendingUpload WHERE is_failed = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // moveToFirst is always true for COUNT(*), so the result is the number of failed rows, 0
      // when there are none.
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer countEmailNotSetUploads() {
    // clearEmailNotSetUploads resets the same column.
    final String _sql = "SELECT COUNT(*) FROM PendingUpload WHERE is_mandatory_email_not_set = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer countServerFullUploads() {
    // Counts rows marked server-full; clearServerFullUploads resets the same column.
    final String _sql = "SELECT COUNT(*) FROM PendingUpload WHERE is_server_full = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer countTermsNotAcceptedUploads() {
    // The count is read from is_terms_and_condition_not_accepted, the same column that
    // clearTermsNotAcceptedUploads resets.
    final String _sql = "SELECT COUNT(*) FROM PendingUpload WHERE is_terms_and_condition_not_accepted = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clearFailedUploads() {
    // The clear methods all follow clearUploads: acquire the shared statement, run it inside a
    // transaction, release it in finally.
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearFailedUploads.acquire();
    __db.beginTransaction();
    try {
      // Every marked row is reset by a single statement, so a reader never sees only some of the
      // failed marks cleared.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearFailedUploads.release(_stmt);
    }
  }

  @Override
  public void clearEmailNotSetUploads() {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearEmailNotSetUploads.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearEmailNotSetUploads.release(_stmt);
    }
  }

  @Override
  public void clearServerFullUploads() {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearServerFullUploads.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearServerFullUploads.release(_stmt);
    }
  }

  @Override
  public void clearTermsNotAcceptedUploads() {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTermsNotAcceptedUploads.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTermsNotAcceptedUploads.release(_stmt);
    }
  }

  @Override
  public Flowable<Integer> observeCountBySource(final int refreshableId) {
    final String _sql = "SELECT COUNT(*) FROM PendingUpload where refreshable_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The source id is bound once here, so every re-run counts the same source; counting a
    // different source needs a new call.
    _statement.bindLong(_argIndex, refreshableId);
    // Room watches the whole table, so writes to rows of other sources also trigger a re-count for
    // this one.
    return RxRoom.createFlowable(__db, false, new String[]{"PendingUpload"}, new Callable<Integer>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public PendingUpload findUploadForItem(final long id, final int refreshableId) {
    // Looks up one upload by its key pair; the result is null when no row matches.
    final String _sql = "SELECT * FROM PendingUpload WHERE item_id = ? AND refreshable_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, refreshableId);
    __db.assertNotMainThread();
    // Only the first matching row is read, so the outcome does not depend on how many rows the
    // cursor holds.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfRefreshableId = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshable_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfIsManual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manual");
      final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfIsLargeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_large_item");
      final int _cursorIndexOfIsLowPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "is_low_priority");
      final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_failed");
      final int _cursorIndexOfIsServerFull = CursorUtil.getColumnIndexOrThrow(_cursor, "is_server_full");
      final int _cursorIndexOfIsPauseForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pause_forced");
      final int _cursorIndexOfIsEmailNotSet = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory_email_not_set");
      final int _cursorIndexOfIsTermsNotAccepted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_terms_and_condition_not_accepted");
      final PendingUpload _result;
      // moveToFirst is false when no row matches, which leaves the result null.
      if(_cursor.moveToFirst()) {
        _result = new PendingUpload();
        final long _tmpItemId;
        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        _result.setItemId(_tmpItemId);
        final int _tmpRefreshableId;
        _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
        _result.setRefreshableId(_tmpRefreshableId);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _result.setMediaType(_tmpMediaType);
        final boolean _tmpIsManual;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsManual);
        _tmpIsManual = _tmp != 0;
        _result.setManual(_tmpIsManual);
        final boolean _tmpIsForced;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsForced);
        _tmpIsForced = _tmp_1 != 0;
        _result.setForced(_tmpIsForced);
        final boolean _tmpIsLargeItem;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsLargeItem);
        _tmpIsLargeItem = _tmp_2 != 0;
        _result.setLargeItem(_tmpIsLargeItem);
        final boolean _tmpIsLowPriority;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsLowPriority);
        _tmpIsLowPriority = _tmp_3 != 0;
        _result.setLowPriority(_tmpIsLowPriority);
        final boolean _tmpIsFailed;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsFailed);
        _tmpIsFailed = _tmp_4 != 0;
        _result.setFailed(_tmpIsFailed);
        final boolean _tmpIsServerFull;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsServerFull);
        _tmpIsServerFull = _tmp_5 != 0;
        _result.setServerFull(_tmpIsServerFull);
        final boolean _tmpIsPauseForced;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsPauseForced);
        _tmpIsPauseForced = _tmp_6 != 0;
        _result.setPauseForced(_tmpIsPauseForced);
        final boolean _tmpIsEmailNotSet;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsEmailNotSet);
        _tmpIsEmailNotSet = _tmp_7 != 0;
        _result.setEmailNotSet(_tmpIsEmailNotSet);
        final boolean _tmpIsTermsNotAccepted;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsTermsNotAccepted);
        _tmpIsTermsNotAccepted = _tmp_8 != 0;
        _result.setTermsNotAccepted(_tmpIsTermsNotAccepted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PendingUpload queryNextUpload(final Boolean[] forcedFlags,
      final Boolean[] largeItemFlags) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Rows marked failed, email-not-set or terms-not-accepted are skipped, and is_forced and
    // is_large_item must each equal one of the given flags.
    _stringBuilder.append("SELECT * FROM PendingUpload WHERE is_failed = 0 AND is_mandatory_email_not_set = 0 AND is_terms_and_condition_not_accepted = 0 AND is_forced IN(");
    // An empty array leaves the list empty, and SQLite treats "x IN ()" as false, so the method
    // then returns null.
    final int _inputSize = forcedFlags.length;
    // appendPlaceholders writes n comma-separated question marks, for n = 2 giving "?,?".
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND is_large_item IN(");
    final int _inputSize_1 = largeItemFlags.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    // Rows are ranked by pause-forced first, then manual, then non-low-priority, then media type
    // in the listed order, then newest date, and LIMIT 1 keeps the top row. For two rows equal on
    // the flags, a video dated 200 and a picture dated 100, the picture wins because type is
    // compared before date. A media type outside the four listed, or NULL, yields NULL, which
    // SQLite sorts before 0.
    _stringBuilder.append(")ORDER BY is_pause_forced DESC, is_manual DESC, is_low_priority ASC,CASE media_type WHEN 'picture' THEN 0 WHEN 'video' THEN 1 WHEN 'audio' THEN 2 WHEN 'file' THEN 3 END ASC, date DESC LIMIT 1");
    final String _sql = _stringBuilder.toString();
    // Placeholders are numbered forcedFlags first, then largeItemFlags. For example, 2 forced
    // flags and 1 large-item flag give ?1 and ?2 for is_forced and ?3 for is_large_item, 3
    // arguments in total.
    final int _argCount = 0 + _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Boolean _item : forcedFlags) {
      final Integer _tmp;
      // A null flag is bound as SQL NULL; "is_forced IN (NULL)" is never true, so a null entry
      // matches no row on its own.
      if (_item == null) {
        _tmp = null;
      } else {
        _tmp = _item ? 1 : 0;
      }
      if (_tmp == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _tmp);
      }
      _argIndex ++;
    }
    // Moves to the first large-item placeholder; after the loop above the index already holds this
    // value.
    _argIndex = 1 + _inputSize;
    for (Boolean _item_1 : largeItemFlags) {
      final Integer _tmp_1;
      if (_item_1 == null) {
        _tmp_1 = null;
      } else {
        _tmp_1 = _item_1 ? 1 : 0;
      }
      if (_tmp_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _tmp_1);
      }
      _argIndex ++;
    }
    // The main-thread check runs after binding but before the query touches the database.
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfRefreshableId = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshable_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfIsManual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manual");
      final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfIsLargeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_large_item");
      final int _cursorIndexOfIsLowPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "is_low_priority");
      final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_failed");
      final int _cursorIndexOfIsServerFull = CursorUtil.getColumnIndexOrThrow(_cursor, "is_server_full");
      final int _cursorIndexOfIsPauseForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pause_forced");
      final int _cursorIndexOfIsEmailNotSet = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory_email_not_set");
      final int _cursorIndexOfIsTermsNotAccepted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_terms_and_condition_not_accepted");
      final PendingUpload _result;
      // Only the first row is mapped; LIMIT 1 means there is no other.
      if(_cursor.moveToFirst()) {
        _result = new PendingUpload();
        final long _tmpItemId;
        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        _result.setItemId(_tmpItemId);
        final int _tmpRefreshableId;
        _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
        _result.setRefreshableId(_tmpRefreshableId);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _result.setMediaType(_tmpMediaType);
        final boolean _tmpIsManual;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsManual);
        _tmpIsManual = _tmp_2 != 0;
        _result.setManual(_tmpIsManual);
        final boolean _tmpIsForced;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsForced);
        _tmpIsForced = _tmp_3 != 0;
        _result.setForced(_tmpIsForced);
        final boolean _tmpIsLargeItem;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsLargeItem);
        _tmpIsLargeItem = _tmp_4 != 0;
        _result.setLargeItem(_tmpIsLargeItem);
        final boolean _tmpIsLowPriority;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsLowPriority);
        _tmpIsLowPriority = _tmp_5 != 0;
        _result.setLowPriority(_tmpIsLowPriority);
        final boolean _tmpIsFailed;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsFailed);
        _tmpIsFailed = _tmp_6 != 0;
        _result.setFailed(_tmpIsFailed);
        final boolean _tmpIsServerFull;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsServerFull);
        _tmpIsServerFull = _tmp_7 != 0;
        _result.setServerFull(_tmpIsServerFull);
        final boolean _tmpIsPauseForced;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsPauseForced);
        _tmpIsPauseForced = _tmp_8 != 0;
        _result.setPauseForced(_tmpIsPauseForced);
        final boolean _tmpIsEmailNotSet;
        final int _tmp_9;
        _tmp_9 = _cursor.getInt(_cursorIndexOfIsEmailNotSet);
        _tmpIsEmailNotSet = _tmp_9 != 0;
        _result.setEmailNotSet(_tmpIsEmailNotSet);
        final boolean _tmpIsTermsNotAccepted;
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfIsTermsNotAccepted);
        _tmpIsTermsNotAccepted = _tmp_10 != 0;
        _result.setTermsNotAccepted(_tmpIsTermsNotAccepted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is released here because this query runs once, unlike the Flowable queries
      // that keep theirs.
      _statement.release();
    }
  }
}
