package com.gallavio.android;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Imports into the account of the application the contacts that are kept only on the device (in
 * no account), so that they are backed up with the other contacts of the account.
 */
public class ContactImporter {

    private static final String TAG = "ContactImporter";

    /**
     * The columns of a data row that are copied: its kind and its values.
     */
    private static final String[] DATA_COLUMNS = {
            Data.MIMETYPE, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY,
            Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7,
            Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13,
            Data.DATA14, Data.DATA15
    };

    private final Activity activity;

    public ContactImporter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Copies the device-only contacts in the background, then tells the user how many contacts
     * were imported. Nothing is done while the account of the application does not exist.
     */
    public void importContacts(ScreenContext screen) {
        Account account = AndroidAccounts.getAccount(activity);
        if (account == null) {
            AppLogger.info(TAG, "No account to import the contacts into");
            return;
        }
        Context context = activity.getApplicationContext();
        Single.fromCallable(() -> copyDeviceContacts(context, account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    String message = Controller.getInstance().getCoreServices().lookup("contacts_import_completed");
                    Controller.getInstance().getUiState().showMessage(screen,
                            StringUtils.replaceAllOccurrences(message, "${N}", String.valueOf(count)));
                }, DisposableUtils.LOG_ERROR);
    }

    /**
     * Each device-only raw contact is copied, with all its data rows, into a new raw contact of
     * the account. Returns the number of contacts copied.
     */
    private static int copyDeviceContacts(Context context, Account account) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        int imported = 0;
        Cursor rawContacts = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.ACCOUNT_NAME + " IS NULL AND " + RawContacts.DELETED + "=0", null, null);
        if (rawContacts == null) {
            return 0;
        }
        try {
            while (rawContacts.moveToNext()) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                        .withValue(RawContacts.ACCOUNT_NAME, account.name)
                        .build());
                addDataRows(resolver, rawContacts.getLong(0), operations);
                resolver.applyBatch(ContactsContract.AUTHORITY, operations);
                imported++;
            }
        } finally {
            rawContacts.close();
        }
        AppLogger.info(TAG, "Imported contacts: " + imported);
        return imported;
    }

    private static void addDataRows(ContentResolver resolver, long rawContactId,
                                    ArrayList<ContentProviderOperation> operations) {
        Cursor data = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                new String[]{String.valueOf(rawContactId)}, null);
        if (data == null) {
            return;
        }
        try {
            while (data.moveToNext()) {
                // Index 0 refers back to the raw contact inserted first in the batch.
                ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0);
                for (String column : DATA_COLUMNS) {
                    int index = data.getColumnIndex(column);
                    if (index < 0 || data.isNull(index)) {
                        continue;
                    }
                    if (data.getType(index) == Cursor.FIELD_TYPE_BLOB) {
                        insert.withValue(column, data.getBlob(index));
                    } else {
                        insert.withValue(column, data.getString(index));
                    }
                }
                operations.add(insert.build());
            }
        } finally {
            data.close();
        }
    }
}
