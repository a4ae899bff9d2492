/*
 * Reads and replaces the device call log through the Android content resolver, converting rows to
 * and from CallLogEntry records. getCallLogs queries every row on the io scheduler. storeCallLogs
 * first deletes all existing rows, then inserts the given entries one at a time and reports
 * progress after each one. Reading and writing use the same five columns, so entries read here can
 * be written back with storeCallLogs.
 */
package com.gallavio.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.gallavio.util.AppLogger;
import com.gallavio.util.Progress;
import com.gallavio.util.RxLogUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class CallLogRepository {

    private Context context;

    public CallLogRepository(Context context) {
        this.context = context;
    }

    private List<CallLogEntry> queryCallLogs() {
        List<CallLogEntry> entries = new ArrayList<>();
        // No projection, selection or sort order is given, so the query returns every column of
        // every row in the provider's default order.
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            // An empty call log gives an empty list rather than null.
            if (cursor.moveToFirst()) {
                do {
                    entries.add(readCallLogEntry(cursor));
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return entries;
    }

    public Observable<Progress> storeCallLogs(List<CallLogEntry> callLogEntries) {
        // clearCallLogs runs first, so every existing row is removed before any insert. scan emits
        // the seed Progress(0, n) before the first insert and then one step per inserted entry.
        // With three entries the stream is 0/3, 1/3, 2/3, 3/3. The inserts run on the thread that
        // emits each entry.
        return clearCallLogs()
                .andThen(Observable.fromIterable(callLogEntries))
                .doOnNext(this::insertCallLogEntry)
                .compose(RxLogUtils.logAllEvents("CallLogRepository"))
                .scan(new Progress(0L, callLogEntries.size()),
                        (progress, entry) -> new Progress(progress.getPartial() + 1L, progress.getTotal())
                );
    }

    public Single<List<CallLogEntry>> getCallLogs() {
        // The query runs lazily on an io thread, and errors are logged before they reach the
        // subscriber.
        return Single.fromCallable(this::queryCallLogs)
                .compose(RxLogUtils.logSingleErrors("CallLogRepository"))
                .subscribeOn(Schedulers.io());
    }

    private void insertCallLogEntry(CallLogEntry entry) {
        ContentValues cvs = toContentValues(entry);
        Uri result = context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, cvs);
        // A null Uri is not treated as an error here; the entry is simply not logged.
        if (result != null) {
            AppLogger.debug(TAG_LOG, () -> "Stored call log entry with uri: " + result);
        }
    }

    public Completable clearCallLogs() {
        return Completable.fromRunnable(() -> {
            // A null selection deletes every row in the call log.
            context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);

        }).subscribeOn(Schedulers.io());
    }

    private CallLogEntry readCallLogEntry(Cursor cursor) {
        CallLogEntry entry = new CallLogEntry();
        entry.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        entry.date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        entry.duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
        entry.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        // The NEW flag is kept as an int, matching how toContentValues writes it back.
        entry.newEntry = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW));
        return entry;
    }

    private ContentValues toContentValues(CallLogEntry entry) {
        ContentValues cvs = new ContentValues();

        cvs.put(CallLog.Calls.NUMBER, entry.number);
        cvs.put(CallLog.Calls.DATE, entry.date);
        cvs.put(CallLog.Calls.DURATION, entry.duration);
        cvs.put(CallLog.Calls.TYPE, entry.type);
        cvs.put(CallLog.Calls.NEW, entry.newEntry);

        return cvs;
    }

    private static final String TAG_LOG = "CallLogRepository";
}
