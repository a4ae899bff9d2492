/*
 * Stores queued downloads in the PendingDownload table through Room. Delete, update and
 * findDownload match rows by the pair item_id and refreshable_id; each row also carries a date, a
 * media type, an optional target directory and seven 0/1 flags. Every write runs inside a database
 * transaction that commits only when the statement did not throw, so a failing batch insert or
 * delete leaves the table as it was. Reads map a cursor into PendingDownload objects, count
 * flagged rows, or, in loadPendingDownloads, return a Flowable that reruns the full-table query
 * whenever Room sees the table change. The field-to-column mapping is spelled out separately in
 * each bind and read method, so a new column must be added to all of them.
 */
package com.gallavio.transfer.pending;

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

@SuppressWarnings("unchecked")
public final class PendingDownloadDaoImpl extends PendingDownloadDao {
    /**
     * The database every statement runs against; it also owns the transaction that each write
     * method opens and closes.
     */
    private final RoomDatabase __db;

    /**
     * Used by insert and insertAll. Because it issues INSERT OR REPLACE, writing a row whose key
     * already exists replaces the whole row.
     */
    private final EntityInsertionAdapter<PendingDownload> __insertionAdapterOfPendingDownload;

    /**
     * Used by delete and deleteAll. It issues a DELETE that matches on the key pair only, so the
     * other fields of the passed object play no part.
     */
    private final EntityDeletionOrUpdateAdapter<PendingDownload> __deletionAdapterOfPendingDownload;

    /**
     * Used by update. It issues UPDATE OR REPLACE keyed on the old key pair, so the key columns
     * can be rewritten as well.
     */
    private final EntityDeletionOrUpdateAdapter<PendingDownload> __updateAdapterOfPendingDownload;

    /**
     * Used by clearDeviceFull. It only resets is_device_full on flagged rows and deletes
     * nothing.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearDeviceFull;

    /**
     * Used by clearAll. Its DELETE has no WHERE clause, so it removes every row, flagged or not.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearAll;

    /**
     * Used by clearFailed. It resets is_failed on flagged rows so queryDownload can select them
     * again.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearFailed;

    /**
     * Only builds the adapters and shared statements; each SQL string is compiled when its
     * statement is first acquired, so an error in a query shows up at that call and not here.
     */
    public PendingDownloadDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPendingDownload = new EntityInsertionAdapter<PendingDownload>(__db) {
            @Override
            public String createQuery() {
                // Twelve columns and twelve placeholders; bind must fill indices 1 to 12 in
                // exactly this column order, because a shifted index would write values into the
                // wrong columns.
                return "INSERT OR REPLACE INTO `PendingDownload` (`item_id`,`refreshable_id`,`date`,`media_type`,`forced_directory`,`is_manual`,`is_forced`,`is_large_item`,`is_low_priority`,`is_failed`,`is_device_full`,`is_pause_forced`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PendingDownload value) {
                // Statement indices are 1-based, as in every SupportSQLiteStatement bind.
                stmt.bindLong(1, value.getItemId());
                stmt.bindLong(2, value.getRefreshableId());
                stmt.bindLong(3, value.getDate());
                // media_type and forced_directory are the only fields checked for null; a null
                // string is bound as SQL NULL instead of being passed to bindString.
                if (value.getMediaType() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getMediaType());
                }
                if (value.getForcedDirectory() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getForcedDirectory());
                }
                // Each boolean is stored as an integer, 1 for true and 0 for false; the read
                // methods turn any nonzero value back into true.
                final int _tmp;
                _tmp = value.isManualFlag() ? 1 : 0;
                stmt.bindLong(6, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isForced() ? 1 : 0;
                stmt.bindLong(7, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isLargeItemFlag() ? 1 : 0;
                stmt.bindLong(8, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.isLowPriorityFlag() ? 1 : 0;
                stmt.bindLong(9, _tmp_3);
                final int _tmp_4;
                _tmp_4 = value.isFailedFlag() ? 1 : 0;
                stmt.bindLong(10, _tmp_4);
                final int _tmp_5;
                _tmp_5 = value.isDeviceFullFlag() ? 1 : 0;
                stmt.bindLong(11, _tmp_5);
                final int _tmp_6;
                _tmp_6 = value.isPauseForced() ? 1 : 0;
                stmt.bindLong(12, _tmp_6);
            }
        };
        this.__deletionAdapterOfPendingDownload = new EntityDeletionOrUpdateAdapter<PendingDownload>(__db) {
            @Override
            public String createQuery() {
                // Only the two key values are bound, so a PendingDownload carrying just its item
                // id and refreshable id is enough to delete its row.
                return "DELETE FROM `PendingDownload` WHERE `item_id` = ? AND `refreshable_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PendingDownload value) {
                stmt.bindLong(1, value.getItemId());
                stmt.bindLong(2, value.getRefreshableId());
            }
        };
        this.__updateAdapterOfPendingDownload = new EntityDeletionOrUpdateAdapter<PendingDownload>(__db) {
            @Override
            public String createQuery() {
                // The SET list writes all twelve columns, and the WHERE clause takes two more
                // placeholders, 13 and 14, for the key.
                return "UPDATE OR REPLACE `PendingDownload` SET `item_id` = ?,`refreshable_id` = ?,`date` = ?,`media_type` = ?,`forced_directory` = ?,`is_manual` = ?,`is_forced` = ?,`is_large_item` = ?,`is_low_priority` = ?,`is_failed` = ?,`is_device_full` = ?,`is_pause_forced` = ? WHERE `item_id` = ? AND `refreshable_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PendingDownload value) {
                stmt.bindLong(1, value.getItemId());
                stmt.bindLong(2, value.getRefreshableId());
                stmt.bindLong(3, value.getDate());
                if (value.getMediaType() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getMediaType());
                }
                if (value.getForcedDirectory() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getForcedDirectory());
                }
                final int _tmp;
                _tmp = value.isManualFlag() ? 1 : 0;
                stmt.bindLong(6, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isForced() ? 1 : 0;
                stmt.bindLong(7, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isLargeItemFlag() ? 1 : 0;
                stmt.bindLong(8, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.isLowPriorityFlag() ? 1 : 0;
                stmt.bindLong(9, _tmp_3);
                final int _tmp_4;
                _tmp_4 = value.isFailedFlag() ? 1 : 0;
                stmt.bindLong(10, _tmp_4);
                final int _tmp_5;
                _tmp_5 = value.isDeviceFullFlag() ? 1 : 0;
                stmt.bindLong(11, _tmp_5);
                final int _tmp_6;
                _tmp_6 = value.isPauseForced() ? 1 : 0;
                stmt.bindLong(12, _tmp_6);
                // Indices 13 and 14 receive the same key pair as 1 and 2, so the row updated is
                // the one whose key equals the passed object's key; an object whose key matches no
                // row updates nothing.
                stmt.bindLong(13, value.getItemId());
                stmt.bindLong(14, value.getRefreshableId());
            }
        };
        this.__preparedStmtOfClearDeviceFull = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Touches only rows whose flag is 1; rows already at 0 are not rewritten.
                final String _query = "UPDATE PendingDownload SET is_device_full = 0 WHERE is_device_full = 1";
                return _query;
            }
        };
        this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM PendingDownload";
                return _query;
            }
        };
        this.__preparedStmtOfClearFailed = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // After this runs, countFailedDownloads returns 0 until some row is flagged again.
                final String _query = "UPDATE PendingDownload SET is_failed = 0 WHERE is_failed = 1";
                return _query;
            }
        };
    }

    @Override
    public void insert(final PendingDownload download) {
        // Room's guard against this blocking call being made inside a suspending transaction;
        // every method here checks it before touching the database.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        // endTransaction() sits in finally so the write block is always closed.
        // setTransactionSuccessful() is reached only when the write did not throw.
        try {
            // With INSERT OR REPLACE, inserting the same key twice leaves one row holding the
            // values of the second call.
            __insertionAdapterOfPendingDownload.insert(download);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final PendingDownload download) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows changed; it is discarded, so updating a download
            // that is not stored is a silent no-op.
            __updateAdapterOfPendingDownload.handle(download);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Integer countDeviceFullDownloads() {
        final String _sql = "SELECT COUNT(*) FROM PendingDownload WHERE is_device_full = 1";
        // The query object comes from Room's shared pool with zero bind arguments and must be
        // released exactly once, which the finally block does after closing the cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // maybeCopy is false and no cancellation signal is passed, so the live cursor is read
        // directly.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Integer _result;
            // COUNT(*) always yields one row with a non-null value, so in practice the result is
            // the number of flagged rows, 0 when none; the null branches only cover an empty
            // cursor or a NULL column.
            if (_cursor.moveToFirst()) {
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
    public Integer countFailedDownloads() {
        // Same shape as countDeviceFullDownloads but filtered on is_failed.
        final String _sql = "SELECT COUNT(*) FROM PendingDownload WHERE is_failed = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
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
    public void clearDeviceFull() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in finally after
        // endTransaction, so it returns for reuse even if the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearDeviceFull.acquire();
        __db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows changed, which is ignored here.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearDeviceFull.release(_stmt);
        }
    }

    @Override
    public void clearAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        __db.beginTransaction();
        try {
            // The table is emptied in one commit; once this returns there is no way back through
            // this class.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearAll.release(_stmt);
        }
    }

    @Override
    public void clearFailed() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearFailed.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearFailed.release(_stmt);
        }
    }

    /**
     * Deletes the row matching the download's key pair.
     */
    @Override
    public void delete(final PendingDownload download) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // A download whose key is not stored deletes nothing and raises no error.
            __deletionAdapterOfPendingDownload.handle(download);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(final Iterable<PendingDownload> list) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All items share one open transaction: if any insert throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back the rows already written. An empty iterable
            // commits an empty transaction.
            __insertionAdapterOfPendingDownload.insert(list);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll(final Iterable<PendingDownload> list) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handleMultiple runs the key-only DELETE once per item inside the single transaction;
            // a key listed twice simply finds nothing the second time.
            __deletionAdapterOfPendingDownload.handleMultiple(list);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    protected Flowable<List<PendingDownload>> loadPendingDownloads() {
        // Reads every row, failed and device-full ones included.
        final String _sql = "SELECT * FROM PendingDownload";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // RxRoom runs the callable on subscription and again each time Room invalidates the
        // PendingDownload table after a committed write, emitting a new list each time; the false
        // argument means the query is not wrapped in a transaction.
        return RxRoom.createFlowable(__db, false, new String[]{"PendingDownload"}, new Callable<List<PendingDownload>>() {
            @Override
            public List<PendingDownload> call() throws Exception {
                // The same pooled query is reused for every emission, so only the cursor is closed
                // here; the query is released in finalize.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
                    final int _cursorIndexOfRefreshableId = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshable_id");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
                    final int _cursorIndexOfForcedDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "forced_directory");
                    final int _cursorIndexOfIsManual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manual");
                    final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
                    final int _cursorIndexOfIsLargeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_large_item");
                    final int _cursorIndexOfIsLowPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "is_low_priority");
                    final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_failed");
                    final int _cursorIndexOfIsDeviceFull2 = CursorUtil.getColumnIndexOrThrow(_cursor, "is_device_full");
                    final int _cursorIndexOfIsPauseForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pause_forced");
                    // The list is sized to the row count, so an empty table yields an empty list,
                    // never null.
                    final List<PendingDownload> _result = new ArrayList<PendingDownload>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final PendingDownload item = new PendingDownload();
                        final long _tmpItemId;
                        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                        item.setItemId(_tmpItemId);
                        final int _tmpRefreshableId;
                        _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
                        item.setRefreshableId(_tmpRefreshableId);
                        final long _tmpDate;
                        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                        item.setDate(_tmpDate);
                        final String _tmpMediaType;
                        if (_cursor.isNull(_cursorIndexOfMediaType)) {
                            _tmpMediaType = null;
                        } else {
                            _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
                        }
                        item.setMediaType(_tmpMediaType);
                        final String _tmpForcedDirectory;
                        if (_cursor.isNull(_cursorIndexOfForcedDirectory)) {
                            _tmpForcedDirectory = null;
                        } else {
                            _tmpForcedDirectory = _cursor.getString(_cursorIndexOfForcedDirectory);
                        }
                        item.setForcedDirectory(_tmpForcedDirectory);
                        final boolean _tmpIsManual;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsManual);
                        _tmpIsManual = _tmp != 0;
                        item.setManual(_tmpIsManual);
                        final boolean _tmpIsForced;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsForced);
                        _tmpIsForced = _tmp_1 != 0;
                        item.setForced(_tmpIsForced);
                        final boolean _tmpIsLargeItem;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfIsLargeItem);
                        _tmpIsLargeItem = _tmp_2 != 0;
                        item.setLargeItem(_tmpIsLargeItem);
                        final boolean _tmpIsLowPriority;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsLowPriority);
                        _tmpIsLowPriority = _tmp_3 != 0;
                        item.setLowPriority(_tmpIsLowPriority);
                        final boolean _tmpIsFailed;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfIsFailed);
                        _tmpIsFailed = _tmp_4 != 0;
                        item.setFailed(_tmpIsFailed);
                        final boolean _tmpIsDeviceFull2;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDeviceFull2);
                        _tmpIsDeviceFull2 = _tmp_5 != 0;
                        item.setDeviceFullFlag(_tmpIsDeviceFull2);
                        final boolean _tmpIsPauseForced;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfIsPauseForced);
                        _tmpIsPauseForced = _tmp_6 != 0;
                        item.setPauseForced(_tmpIsPauseForced);
                        _result.add(item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Release waits until the callable object is garbage collected, because the query
                // must survive across repeated calls to call().
                _statement.release();
            }
        });
    }

    @Override
    public PendingDownload findDownload(final long itemId, final int refreshableId) {
        // Both key values must match; a row with the same item_id but another refreshable_id is
        // not returned.
        final String _sql = "SELECT * FROM PendingDownload WHERE item_id = ? AND refreshable_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, itemId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, refreshableId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
            final int _cursorIndexOfRefreshableId = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshable_id");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
            final int _cursorIndexOfForcedDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "forced_directory");
            final int _cursorIndexOfIsManual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manual");
            final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
            final int _cursorIndexOfIsLargeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_large_item");
            final int _cursorIndexOfIsLowPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "is_low_priority");
            final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_failed");
            final int _cursorIndexOfIsDeviceFull2 = CursorUtil.getColumnIndexOrThrow(_cursor, "is_device_full");
            final int _cursorIndexOfIsPauseForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pause_forced");
            final PendingDownload _result;
            // Only the first row is read; with no match the method returns null, which is how the
            // repository's hasEntry tells presence from absence.
            if (_cursor.moveToFirst()) {
                _result = new PendingDownload();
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
                final String _tmpForcedDirectory;
                if (_cursor.isNull(_cursorIndexOfForcedDirectory)) {
                    _tmpForcedDirectory = null;
                } else {
                    _tmpForcedDirectory = _cursor.getString(_cursorIndexOfForcedDirectory);
                }
                _result.setForcedDirectory(_tmpForcedDirectory);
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
                final boolean _tmpIsDeviceFull2;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfIsDeviceFull2);
                _tmpIsDeviceFull2 = _tmp_5 != 0;
                _result.setDeviceFullFlag(_tmpIsDeviceFull2);
                final boolean _tmpIsPauseForced;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfIsPauseForced);
                _tmpIsPauseForced = _tmp_6 != 0;
                _result.setPauseForced(_tmpIsPauseForced);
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
    public PendingDownload queryDownload(final Boolean[] forcedPriorities,
            final Boolean[] sizePriorities) {
        // Next non-failed download: manual first, then normal priority, media type order and newest date.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // is_failed = 0 keeps failed rows out until clearFailed resets them.
        _stringBuilder.append("SELECT * FROM PendingDownload WHERE is_failed = 0 AND is_forced IN(");
        final int _inputSize = forcedPriorities.length;
        // One ? is appended per array element, so two forced priorities give IN(?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND is_large_item IN(");
        final int _inputSize_1 = sizePriorities.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
        _stringBuilder.append(")");
        // A media_type outside the four listed values, or NULL, makes the CASE yield NULL, and
        // SQLite sorts NULL before 0 in ascending order, so such rows come before pictures among
        // otherwise equal rows.
        _stringBuilder.append("ORDER BY is_manual DESC, is_low_priority ASC,CASE media_type WHEN 'picture' THEN 0 WHEN 'video' THEN 1 WHEN 'audio' THEN 2 WHEN 'file' THEN 3 END ASC, date DESC LIMIT 1");
        final String _sql = _stringBuilder.toString();
        // Total bind arguments: for forcedPriorities {true, false} and sizePriorities {false} this
        // is 2 + 1 = 3.
        final int _argCount = 0 + _inputSize + _inputSize_1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (Boolean _item : forcedPriorities) {
            final Integer _tmp;
            // A null element is bound as SQL NULL; since comparison with NULL is never true, that
            // slot matches no row.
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
        // The second loop starts right after the first array's slots; in the example above indices
        // 1 and 2 get 1 and 0 for is_forced and index 3 gets 0 for is_large_item, selecting small
        // items whether forced or not.
        _argIndex = 1 + _inputSize;
        for (Boolean _item_1 : sizePriorities) {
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
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
            final int _cursorIndexOfRefreshableId = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshable_id");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
            final int _cursorIndexOfForcedDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "forced_directory");
            final int _cursorIndexOfIsManual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manual");
            final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
            final int _cursorIndexOfIsLargeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_large_item");
            final int _cursorIndexOfIsLowPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "is_low_priority");
            final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_failed");
            final int _cursorIndexOfIsDeviceFull2 = CursorUtil.getColumnIndexOrThrow(_cursor, "is_device_full");
            final int _cursorIndexOfIsPauseForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pause_forced");
            final PendingDownload _result;
            // LIMIT 1 yields at most one row; no match returns null.
            if (_cursor.moveToFirst()) {
                _result = new PendingDownload();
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
                final String _tmpForcedDirectory;
                if (_cursor.isNull(_cursorIndexOfForcedDirectory)) {
                    _tmpForcedDirectory = null;
                } else {
                    _tmpForcedDirectory = _cursor.getString(_cursorIndexOfForcedDirectory);
                }
                _result.setForcedDirectory(_tmpForcedDirectory);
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
                final boolean _tmpIsDeviceFull2;
                final int _tmp_7;
                _tmp_7 = _cursor.getInt(_cursorIndexOfIsDeviceFull2);
                _tmpIsDeviceFull2 = _tmp_7 != 0;
                _result.setDeviceFullFlag(_tmpIsDeviceFull2);
                final boolean _tmpIsPauseForced;
                final int _tmp_8;
                _tmp_8 = _cursor.getInt(_cursorIndexOfIsPauseForced);
                _tmpIsPauseForced = _tmp_8 != 0;
                _result.setPauseForced(_tmpIsPauseForced);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns an empty list: every column maps to a primitive, boolean or String that the bind and
     * read code handles directly, so no type converter is needed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
