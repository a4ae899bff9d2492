/*
 * Sends one analytics event for each distinct contacts account type, and stops once the
 * configuration flag is set. reportAccountTypes checks contacts permission and the flag on the
 * calling thread. It then queries raw contacts on the io scheduler, turns each type name into an
 * ADDRESSBOOK_TYPE event, and sets and saves the flag only when the stream completes. An error
 * ends the stream before completion and is logged by DisposableUtils.LOG_ERROR; the flag stays
 * unset, so a later call tries again.
 */
package com.gallavio.client.controller;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.DisposableUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AddressBookAnalytics {
    private final Controller controller;

    public AddressBookAnalytics(Controller controller) {
        this.controller = controller;
    }

    /**
     * Reads only the account type column of every raw contact and keeps each non-null name once,
     * in first-seen order. The cursor is closed in finally even if the query or a read throws.
     */
    private List<String> loadAccountTypes(Context context) {
        List<String> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] projection = new String[] {RawContacts.ACCOUNT_TYPE};
            cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
                    if (name != null && !res.contains(name))
                        res.add(name);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return res;
    }

    public void reportAccountTypes(Context context) {
        if (!isAddressBookAvailable(context))
            return;
        if (isAlreadyReported())
            return;

        AddressBookAnalytics self = this;
        // flatMapIterable emits the names one by one, so one event is sent per name. doOnComplete
        // runs after the last one, so an empty list still marks the report as done.
        Observable.fromCallable(() -> loadAccountTypes(context))
                .flatMapIterable(list -> list)
                .map(name -> self.createEvent(name))
                .doOnComplete(() -> self.markAsReported())
                .subscribeOn(Schedulers.io())
                .subscribe(event -> self.sendEvent(event), DisposableUtils.LOG_ERROR);
    }

    /**
     * Drops null and repeated entries from the list in place, keeping the first-seen order, as
     * loadAccountTypes does for the account types.
     */
    public static void sanitizeList(List list) {
        Set<Object> seen = new HashSet<>();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object entry = iterator.next();
            if (entry == null || !seen.add(entry)) {
                iterator.remove();
            }
        }
    }

    /**
     * Treated as not reported when the key has never been written.
     */
    private boolean isAlreadyReported() {
        return controller.getConfiguration().getBoolean("CONF_KEY_LOCAL_ADDRESS_BOOK_ANALYTICS_SENT", false);
    }

    private boolean isAddressBookAvailable(Context context) {
        return PermissionManager.PermissionChecker.create(context).hasContactsPermission();
    }

    private AnalyticsExtras createEvent(String name) {
        AnalyticsExtras event = new AnalyticsExtras();
        event.setString(ExtraKey.NAME, name);
        return event;
    }

    private void sendEvent(AnalyticsExtras event) {
        AnalyticsRegistry.monitor.logEventWithExtras(Event.ADDRESSBOOK_TYPE, event);
    }

    private void markAsReported() {
        Configuration conf = controller.getConfiguration();
        conf.setBooleanValue("CONF_KEY_LOCAL_ADDRESS_BOOK_ANALYTICS_SENT", true);
        conf.scheduleSave();
    }
}
