package com.gallavio.android.activities;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * A device content provider for tests (SMS, call log, contacts ...): SQLite tables whose columns are
 * named at setup, one for each first path segment of the uri (content://sms/ and content://sms/5
 * share one); rows are inserted, queried, updated and deleted through the ContentResolver. The
 * authority "mms-sms" answers thread ids as the telephony provider does.
 */
public class TableProvider extends ContentProvider {

    /** The providers of the running test; those of an earlier test are closed on the next setup. */
    private static final List<TableProvider> OPEN = new java.util.ArrayList<>();

    private SQLiteDatabase db;
    private String[] columns;
    private Object application;

    /** Registers a provider for the authority with the given columns (besides _id). */
    public static TableProvider register(String authority, String... columns) {
        Object application = org.robolectric.RuntimeEnvironment.getApplication();
        synchronized (OPEN) {
            for (java.util.Iterator<TableProvider> it = OPEN.iterator(); it.hasNext(); ) {
                TableProvider earlier = it.next();
                if (earlier.application != application) {
                    earlier.db.close();
                    it.remove();
                }
            }
        }
        TableProvider p = Robolectric.setupContentProvider(TableProvider.class, authority);
        p.columns = columns;
        p.application = application;
        synchronized (OPEN) {
            OPEN.add(p);
        }
        return p;
    }

    /** The device's SMS provider, readable by the app, holding one message from +8801711000000 with the given body. */
    public static void smsInbox(String body) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS);
        register("sms", Telephony.Sms.TYPE, Telephony.Sms.THREAD_ID,
                Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.DATE_SENT, Telephony.Sms.READ,
                Telephony.Sms.SEEN, Telephony.Sms.STATUS, Telephony.Sms.SUBJECT, Telephony.Sms.BODY,
                Telephony.Sms.PROTOCOL, Telephony.Sms.SERVICE_CENTER);
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, "+8801711000000");
        v.put(Telephony.Sms.BODY, body);
        app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, v);
    }

    private String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String name = path.isEmpty() || path.get(0).matches("\\d+") ? "t" : path.get(0);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String c : columns) {
            // Id columns are integers, as in the device's providers, so that selection arguments match them.
            sql.append(", ").append(c).append(c.endsWith("_id") ? " INTEGER" : "");
        }
        db.execSQL(sql.append(")").toString());
        return name;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id"});
            c.addRow(new Object[] {Math.abs((long) uri.getQueryParameter("recipient").hashCode())});
            return c;
        }
        List<String> path = uri.getPathSegments();
        if (!path.isEmpty() && path.get(path.size() - 1).matches("\\d+")) {
            selection = "_id = " + path.get(path.size() - 1);
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (!path.isEmpty() && path.get(path.size() - 1).matches("\\d+")) {
            selection = "_id = " + path.get(path.size() - 1);
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Every row of the table of the uri, as the values of the given column. */
    public java.util.List<String> column(Uri uri, String column) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try (Cursor c = db.query(table(uri), new String[] {column}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }
}
