/*
 * Tracks which labels have unseen highlights as rows in "new_highlights", each holding only a
 * label id. The constructor first runs a CREATE TABLE IF NOT EXISTS that declares label_id as
 * referencing labels(_id) with ON DELETE CASCADE, then opens a Table handle over the same two
 * columns. addHighlight and clearHighlights run immediately on the calling thread and log their
 * errors, while markHighlightSeen and hasNewHighlight return Rx sources that do their work only
 * when subscribed, on the io scheduler.
 */
package com.gallavio.dal;

import com.gallavio.client.source.Label;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class NewHighlightsRepository {

    public static String idColumn = "_id";
    public static String labelIdColumn = "label_id";

    private static NewHighlightsRepository instance;

    public static final String[] columnNames = new String[] {
            idColumn, labelIdColumn
    };

    public static final int[] columnTypes = new int[] {
            1,
            1
    };

    private final Table table;

    private NewHighlightsRepository() {
        // IF NOT EXISTS lets the statement run on every construction without failing on an
        // existing table.
        String createFeaturesTableSql = String.format(
                "CREATE TABLE IF NOT EXISTS %s (%s integer PRIMARY KEY, %s integer REFERENCES %s(%s) ON DELETE CASCADE)",
                "new_highlights", idColumn,
                labelIdColumn, "labels", "_id");
        PlatformLocator.execSql(createFeaturesTableSql);
        table = PlatformLocator.createTable("new_highlights", columnNames, columnTypes, 0);
    }

    /**
     * The first call runs the CREATE statement on the calling thread.
     */
    public static NewHighlightsRepository getInstance() {
        if (instance == null) {
            synchronized (NewHighlightsRepository.class) {
                if (instance == null) {
                    instance = new NewHighlightsRepository();
                }
            }
        }
        return instance;
    }

    /**
     * label_id has no unique constraint, so calling this twice for one label stores two rows.
     * Failures are only logged, and the caller cannot tell they happened.
     */
    public void addHighlight(Label label) {
        try {
            table.open();
            StorageRecord record = table.newRecord();
            record.set(record.columnIndex(labelIdColumn), label.getId());
            table.insert(record);
        } catch (Exception e) {
            AppLogger.error("NewHighlightsRepository", () -> "error adding highlight to new highlights table", e);
        }
    }

    /**
     * The delete runs again on each subscription and removes every row for the label; exceptions
     * reach the subscriber through onError.
     */
    public Completable markHighlightSeen(Label label) {
        return Completable.fromAction(() -> {
                    table.open();
                    RecordFilter filter = table.newFilter();
                    filter.addCondition(table.columnIndex(labelIdColumn), false, 0, label.getId());
                    table.delete(filter);
                }).subscribeOn(Schedulers.io());
    }

    public void clearHighlights() {
        try {
            table.open();
            table.clearAll();
        } catch (Exception e) {
            AppLogger.error("NewHighlightsRepository", () -> "error clearing new highlight table", e);
        }
    }

    /**
     * Emits true while at least one row exists for the label, so duplicate rows still give a
     * single true.
     */
    public Observable<Boolean> hasNewHighlight(Label label) {
        return Observable.fromCallable(() -> {
            RecordCursor cursor = null;
            try {
                table.open();
                RecordFilter filter = table.newFilter();
                filter.addCondition(table.columnIndex(labelIdColumn), false, 0, label.getId());
                cursor = table.query(filter);
                return cursor.getCount() != 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
