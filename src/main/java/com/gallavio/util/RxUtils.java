package com.gallavio.util;

import android.database.Cursor;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * Turns query results into Observables. The results are read when the Observable is subscribed
 * and the cursor is closed once it has been read to the end, has failed or was disposed.
 */
public class RxUtils {

    /**
     * Emits each record of the cursor.
     *
     * @param cursor the result of a table query
     * @return an Observable of the records of the cursor
     */
    public static Observable<StorageRecord> toObservable(RecordCursor cursor) {
        return Observable.create(emitter -> {
            try {
                while (!emitter.isDisposed() && cursor.hasMoreElements()) {
                    emitter.onNext(cursor.nextElement());
                }
                emitter.onComplete();
            } finally {
                cursor.close();
            }
        });
    }

    /**
     * Emits the value that the mapper makes of each row of the cursor.
     *
     * @param cursor the cursor, positioned before its first row
     * @param mapper reads the current row of the cursor
     * @return an Observable of the mapped rows
     */
    public static <T> Observable<T> toObservable(Cursor cursor, Function<Cursor, T> mapper) {
        return Observable.create(emitter -> {
            try {
                while (!emitter.isDisposed() && cursor.moveToNext()) {
                    emitter.onNext(mapper.apply(cursor));
                }
                emitter.onComplete();
            } finally {
                cursor.close();
            }
        });
    }
}
