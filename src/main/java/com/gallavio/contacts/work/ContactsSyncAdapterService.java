/*
 * Exposes an Android sync-adapter binder. onCreate builds the inner adapter from the application
 * context, and onBind returns that adapter's binder only for the sync-adapter action; onBind
 * depends on onCreate having run first, which the service lifecycle guarantees.
 */
package com.gallavio.contacts.work;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class ContactsSyncAdapterService extends Service {
    private SyncAdapter syncAdapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;

        // Any other bind action gets a null binder, so clients binding for other purposes are
        // refused.
        if ("android.content.SyncAdapter".equals(intent.getAction())) {
            ret = syncAdapter.getSyncAdapterBinder();
        }

        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new SyncAdapter(getApplicationContext());
    }

    @Override
    public void onDestroy() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private class SyncAdapter extends AbstractThreadedSyncAdapter {
        public SyncAdapter(Context context) {
            // The second argument is autoInitialize=true.
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {}
    }
}
