/*
 * Adapts the app's customization, stored configuration, localization and notification controller
 * to the callback interfaces the contacts sync code expects, with each getter building a fresh
 * adapter object. Fixed product options come from the customization settings, while mutable sync
 * state is read from and written to the configuration storage. Each adapter method that changes
 * storage calls scheduleSave right after the change. Other adapters route into analytics,
 * permission checks, account lookup, the shared request permits and a low-priority sync
 * notification.
 */
package com.gallavio.android;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.receivers.StartApplicationIntentReceiver;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.contacts.sync.SyncInfo;
import com.gallavio.contacts.syncml.spds.SyncSourceStorage;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.sapi.network.interceptor.AbstractAuthenticatorInterceptor;
import com.gallavio.util.AppLogger;

import app.messages.MessageResolver;
import shared.core.contacts.AccountProvider;
import shared.core.contacts.ActivityTracker;
import shared.core.contacts.CollageCell;
import shared.core.contacts.ContactItem;
import shared.core.contacts.NetworkInterceptor;
import client.core.services.SyncSourceContext;
import client.core.services.SyncSourceInfo;
import shared.core.contacts.SyncStatusCheck;
import com.gallavio.contacts.syncml.spds.SyncSettings;
import framework.base.client.syncml.devinf.DevInf;

public class ContactsSyncGlue {

    /**
     * Receives the contacts-backup permission notification requests from the listener handed out
     * by getEventListener.
     */
    private final NotificationController controller;

    /**
     * Persisted sync state; every write made through getSyncSource is followed by scheduleSave.
     */
    private final AndroidConfiguration storage;

    /**
     * Fixed options that also supply defaults, such as whether contacts sync starts enabled.
     */
    private final AndroidCustomization settings;

    private final AndroidLocalization localization;

    public ContactsSyncGlue(
            AndroidCustomization settings,
            AndroidConfiguration storage,
            AndroidLocalization localization,
            NotificationController controller) {

        this.settings = settings;
        this.storage = storage;
        this.localization = localization;
        this.controller = controller;
    }

    public SyncSourceInfo getSyncConfig() {
        // A read-only view: each call re-reads the customization, so the adapter caches no values.
        return(new SyncSourceInfo() {
            @Override
            public String getStorageKey() { return settings.getSqliteDbName(); }
            @Override
            public int getSyncIntervalMinutes() { return settings.getScheduledSyncPeriod(); }
            @Override
            public boolean isWbxmlForced() { return settings.isUseWbxml(); }
            @Override
            public boolean isSettingsAvailable() { return settings.isContactsImportEnabled(); }
            @Override
            public String[] getNativeAddressBook() { return settings.getNativeAddressBook(); }
            @Override
            public boolean isContactsSyncSupportsDisplayName() { return settings.isContactsSyncSupportsDisplayName(); }
            @Override
            public boolean isEnabled() { return settings.isContactsEnabled(); }
        });
    }

    public String getWorkPhoneLabel() {
        return(localization.lookup("label_work2_phone"));
    }

    public ActivityTracker getActivityTracker() {
        // Each reported activity becomes one USER_ACTIVITY analytics event.
        return(() -> AnalyticsRegistry.monitor.logEvent(Event.USER_ACTIVITY));
    }

    public ContactItem getEventListener() {
        return(controller::showContactsBackupPermissionNotification);
    }

    public String getAccountName() {
        return(localization.lookup("account_name"));
    }

    public String getAccountType() {
        return(localization.lookup("account_type"));
    }

    /**
     * Builds the sync notification on demand for whatever context the sync code passes in,
     * resolving texts through that context's app instance rather than through the injected
     * localization.
     */
    public CollageCell getSyncNotification() {
        return context -> {
            MessageResolver messages = AppInitializer.getInstanceForContext(context).getLocalization();
            PendingIntent pi;
            try {
                // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one pending
                // intent and refresh its extras.
                pi = PendingIntent.getBroadcast(
                        context,
                        0,
                        StartApplicationIntentReceiver.createBuilder().build(context),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (Throwable e) {
                AppLogger.error("ContactsSyncGlue",
                        () -> "Failed to compute pending intent for contacts sync notification", e);
                // On failure the notification is still built, just without a tap action.
                pi = null;
            }
            String channelId = ChannelIdProvider.create(context, new AndroidLocalization(context))
                    .getChannelId(ChannelIdProvider.Channel.CONTACTS_SYNC_NOTIFICATION_CHANNEL);
            NotificationCompat.Builder nb;
            // A null channel id falls back to the builder constructor that takes no channel.
            if (channelId == null) {
                nb = new NotificationCompat.Builder(context);
            } else {
                nb = new NotificationCompat.Builder(context, channelId);
            }
            nb.setColor(context.getResources().getColor(R.color.notification_background_color));
            nb.setContentTitle(messages.lookup("app_name"));
            nb.setContentText((CharSequence)messages.lookup("contacts_sync_notification"));
            nb.setSmallIcon(R.drawable.ic_logo_notify);
            nb.setContentIntent(pi);
            nb.setShowWhen(false);

            // Minimum priority keeps this background-sync notice out of the user's way.
            nb.setPriority(NotificationCompat.PRIORITY_MIN);

            return(nb.build());
        };
    }

    public SyncStatusCheck getSyncStatusCheck() {
        return(context -> {
            // A new checker is created on each call, so the answer reflects the permissions at
            // that moment.
            PermissionManager.PermissionChecker pc =
                    PermissionManager.PermissionChecker.create(context);
            // Sync status is reported as whether the contacts permission group is granted for
            // this context.
            return(pc.hasContactsPermission());
        });
    }

    public NetworkInterceptor getNetworkInterceptor() {
        // Each acquirePermit takes a read permit from the permit set shared with the authenticator
        // interceptor, and releasePermit returns it, so callers pair the two calls.
        return(new NetworkInterceptor() {
            @Override
            public void acquirePermit() {
                AbstractAuthenticatorInterceptor.sapiPermits.acquireRead();
            }

            @Override
            public void releasePermit() {
                AbstractAuthenticatorInterceptor.sapiPermits.releaseRead();
            }
        });
    }

    public AccountProvider getAccountProvider() {
        return(new AccountProvider() {

            @Override
            public Account getAccount(Context context) {
                return(AndroidAccounts.getAccount(context));
            }

            @Override
            public Account addAccount(Context context, String accountType) {
                return(AndroidAccounts.addAccount(context, accountType, null));
            }
        });
    }

    public SyncSourceContext getSyncSource() {
        // Maps the sync engine's state accessors onto configuration storage. Most getters read
        // storage directly, and each setter persists its change through scheduleSave.
        return(new SyncSourceContext() {
            @Override
            public void setMode(int nativeAddressBookAvailable) {
                // Storage is changed first and only then is a save scheduled, so the save includes
                // the new value.
                storage.setNativeAddressBookAvailable(nativeAddressBookAvailable);
                storage.scheduleSave();
            }

            @Override
            public String getUsername() {
                return(storage.getUsername());
            }

            @Override
            public boolean hasNativeAddressBook() {
                return(storage.hasNativeAddressBook());
            }

            @Override
            public String buildDefaultProfile() {
                return(storage.getNativeAddressBookType());
            }

            @Override
            public SyncSettings getSyncSettings() {
                // getSyncSourceStorage is backed by the same storage.getDeviceConfig() call.
                return(storage.getDeviceConfig());
            }

            @Override
            public SyncInfo getSyncInfo() {
                // Pairs freshly created sync parameters with the stored device configuration on
                // each call.
                return(new SyncInfo(storage.createSyncParameters(), storage.getDeviceConfig()));
            }

            @Override
            public boolean isLoggedIn() {
                // Counts as logged in as soon as no credential check is pending; no other login
                // state is consulted.
                return(!storage.isCredCheckPending());
            }

            @Override
            public boolean isEncryptionEnabled() {
                return(storage.isEncryptionEnabled());
            }

            @Override
            public boolean needsServerCaps() {
                return(storage.getForceServerCaps());
            }

            @Override
            public DevInf getServerDevInf() {
                return(storage.getServerDevInf());
            }

            // The settings a session changed (as the message size the server accepts) are kept for
            // the next one.
            @Override
            public void setConfig(SyncSettings config) {
                storage.setDeviceConfig(config);
                storage.scheduleSave();
            }

            // A native address book in use stands for the account settings being in place.
            @Override
            public boolean isSettingsAvailable() {
                return(storage.hasNativeAddressBook());
            }

            @Override
            public String getFallbackUsername() {
                // Comes from the customization, not from storage as getUsername does.
                return(settings.getDefaultUsername());
            }

            @Override
            public String getDeviceId() {
                return(storage.generateDeviceId());
            }

            @Override
            public boolean isEnabled() {
                // The stored flag under SYNC_SOURCE_ENABLED-1 takes precedence, and the
                // customization's contacts-enabled setting is used only while nothing is stored.
                // For example, with the customization enabled and nothing stored this returns
                // true, and after setEnabled(false) it returns false.
                return(
                        storage.getBoolean(
                                "SYNC_SOURCE_ENABLED-1",
                                settings.isContactsEnabled())
                );
            }

            @Override
            public String getDeviceInfo() {
                return(storage.getNativeAddressBookName());
            }

            @Override
            public SyncSourceStorage getSyncSourceStorage() {
                return(storage.getDeviceConfig());
            }

            @Override
            public void setEnabled(boolean value) {
                // Uses the same key that isEnabled reads, so the two must change together.
                storage.setBooleanValue("SYNC_SOURCE_ENABLED-1", value);
                storage.scheduleSave();
            }

            @Override
            public void putBytes(String key, byte[] value) {
                storage.setBytesValue(key ,value);
                storage.scheduleSave();
            }

            @Override
            public void setNativeAddressBook(String account, String addressBook) {
                storage.setNativeAddressBook(account, addressBook);
                storage.scheduleSave();
            }

            @Override
            public int getMode() {
                // Reads the native-address-book-available value that setMode writes.
                return(storage.getNativeAddressBookAvailable());
            }

            @Override
            public void removeKey(String key) {
                storage.removeKey(key);
                storage.scheduleSave();
            }

            @Override
            public byte[] getBytes(String key, byte[] def) {
                // def is handed to storage as the value to return when the key is absent.
                return(storage.getBytes(key, def));
            }
        });
    }

}
