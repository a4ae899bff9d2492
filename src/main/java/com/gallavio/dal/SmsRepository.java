package com.gallavio.dal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.gallavio.util.AppLogger;
import com.gallavio.util.Progress;
import com.gallavio.util.RxLogUtils;
import com.gallavio.android.backup.SmsBackupHelper;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SmsRepository {

    private Context context;

    public SmsRepository(Context context) {
        this.context = context;
    }

    /**
     * A null projection requests all columns; the result is empty when the query returns null or
     * no rows.
     */
    private List<SMSEntry> readAllSms() {
        List<SMSEntry> entries = new ArrayList<>();
        Cursor cursor = context.getContentResolver()
                .query(Uri.parse("content://sms/"), null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                SMSEntry entry = fromCursor(cursor);
                entries.add(entry);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return entries;
    }

    // For each thread, inserts a copy of the last read message of that thread
    // and deletes the inserted copy right away.
    private void deleteDuplicateSms() {
        List<SMSEntry> messages = readAllSms();
        HashMap<String, SMSEntry> messagesByThread = new HashMap<>();
        for (SMSEntry message: messages) {
            // put overwrites, so for example if thread 7 has rows A then B, the map ends up
            // holding B.
            messagesByThread.put(message.threadId, message);
        }
        for (String threadId: messagesByThread.keySet()) {
            ContentValues values = toContentValues(messagesByThread.get(threadId));
            Uri insertedUri = context.getContentResolver()
                    .insert(Uri.parse("content://sms/"), values);
            // Only a successful insert yields a URI, and only that URI is deleted.
            if (insertedUri != null) {
                AppLogger.debug("SmsRepository", "Deleting useless message " +
                        "message: " + insertedUri);
                context.getContentResolver().delete(insertedUri, null, null);
            }
        }
    }

    public Completable clearSms() {
        return Completable.fromRunnable(() -> {
                    ContentResolver contentResolver = context.getContentResolver();
                    contentResolver.delete(
                            Uri.parse("content://sms/"),
                            null,
                            null
                    );
                })
                .subscribeOn(Schedulers.io());
    }

    public Single<List<SMSEntry>> readSmsEntries() {
        // Errors are passed through the logging transformer before reaching the subscriber.
        return Single.fromCallable(this::readAllSms)
                .compose(RxLogUtils.logSingleErrors("SmsRepository"))
                .subscribeOn(Schedulers.io());
    }

    public Observable<Progress> importSmsEntries(final List<SMSEntry> entries) {
        // The clear finishes before any entry is emitted, so a failed delete means nothing is
        // inserted. sorted buffers all entries and emits them oldest first, and doOnNext stores
        // each one before scan counts it. scan emits its seed first, so 3 entries give (0,3),
        // (1,3), (2,3), (3,3), and an empty list gives only (0,0). deleteDuplicateSms runs before
        // completion reaches downstream.
        return clearSms()
                .andThen(Observable.fromIterable(entries))
                .sorted(SmsDateComparator.INSTANCE)
                .doOnNext(this::storeSms)
                .scan(new Progress(0L, entries.size()), (progress, __) -> new Progress(progress.getPartial() + 1L, progress.getTotal()))
                .doOnComplete(this::deleteDuplicateSms)
                .compose(RxLogUtils.logObservableErrors("SmsRepository"))
                .subscribeOn(Schedulers.io());
    }

    private void storeSms(SMSEntry entry) {
        ContentValues values = toContentValues(entry);
        Uri insertedUri = context.getContentResolver().insert(Uri.parse("content://sms/"), values);

        // A null URI is neither logged nor reported to the caller.
        if (insertedUri != null) {
            AppLogger.debug("SmsRepository", "Stored message with uri: " + insertedUri);
        }
    }


    /**
     * The entry's id and threadId are not written; booleans are stored as 1 or 0.
     */
    private ContentValues toContentValues(SMSEntry entry) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.TYPE, entry.type);
        values.put(Telephony.Sms.THREAD_ID, SmsBackupHelper.getThreadId(context, entry.address));
        values.put(Telephony.Sms.ADDRESS, entry.address);
        values.put(Telephony.Sms.DATE, entry.date);
        values.put(Telephony.Sms.DATE_SENT, entry.dateSent);
        values.put(Telephony.Sms.READ, entry.read ? 1 : 0);
        values.put(Telephony.Sms.SEEN, entry.seen ? 1 : 0);
        values.put(Telephony.Sms.STATUS, entry.status);
        values.put(Telephony.Sms.SUBJECT, entry.subject);
        values.put(Telephony.Sms.BODY, entry.body);
        values.put(Telephony.Sms.PROTOCOL, entry.protocol);
        values.put(Telephony.Sms.SERVICE_CENTER, entry.serviceCenter);
        values.put(Telephony.Sms.TYPE, entry.type);
        return values;
    }

    /**
     * Each column index is looked up by name; read and seen are true for any nonzero value.
     */
    private SMSEntry fromCursor(Cursor cursor) {
        SMSEntry entry = new SMSEntry();
        entry.id = cursor.getLong(cursor.getColumnIndex(Telephony.Sms._ID));
        entry.type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
        entry.threadId = cursor.getString(cursor.getColumnIndex(Telephony.Sms.THREAD_ID));
        entry.address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
        entry.date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
        entry.dateSent = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE_SENT));
        entry.read = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.READ)) != 0;
        entry.seen = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.SEEN)) != 0;
        entry.status = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.STATUS));
        entry.subject = cursor.getString(cursor.getColumnIndex(Telephony.Sms.SUBJECT));
        entry.body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));
        entry.protocol = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.PROTOCOL));
        entry.serviceCenter = cursor.getString(cursor.getColumnIndex(Telephony.Sms.SERVICE_CENTER));
        return entry;
    }

    /**
     * Orders entries by ascending date; a null entry counts as date 0 and sorts first.
     */
    private static class SmsDateComparator implements Comparator<SMSEntry> {

        public static SmsDateComparator INSTANCE = new SmsDateComparator();

        @Override
        public int compare(SMSEntry e1, SMSEntry e2) {
            Long d1 = e1 != null ? e1.date : 0L;
            Long d2 = e2 != null ? e2.date : 0L;
            return d1.compareTo(d2);
        }
    }
}
