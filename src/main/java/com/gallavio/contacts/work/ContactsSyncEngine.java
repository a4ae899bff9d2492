/*
 * Decides whether a contacts sync may run, and runs it. shouldSync checks login, plugin state,
 * permission and the native account, in that order. When the source already has an anchor, it can
 * also require pending local changes. runSync builds a CancellableSyncTask from the shared
 * AppServices sync context and runs it on the caller's thread. While that task runs, it listens on
 * the bus for CancelSyncMessage, so a cancel posted from elsewhere stops the session. All state
 * comes from AppServices; the engine itself holds only the Context.
 */
package com.gallavio.contacts.work;

import android.accounts.Account;
import android.content.Context;

import com.gallavio.contacts.sync.SyncInfo;
import com.gallavio.sync.SyncSource;
import com.gallavio.contacts.sync.TrackableSyncSource;
import com.gallavio.contacts.syncml.spds.TimestampAnchor;
import com.gallavio.contacts.syncml.spds.SyncSettings;
import com.gallavio.functional.OptionalValue;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusRegistry;
import com.gallavio.util.bus.BusSubscriber;

import app.core.services.AppServices;
import shared.core.contacts.AccountProvider;
import client.core.services.SyncSourceContext;
import client.core.services.SyncSourceInfo;
import framework.base.client.syncml.devinf.DevInf;

/**
 * Contacts sync engine that contains high-level sync operations. <br>
 */
public class ContactsSyncEngine {
    private static final String TAG = "ContactsSyncEngine";

    private final Context context;

    public ContactsSyncEngine(Context context) {
        this.context = context;
    }

    private boolean isPluginEnabled() {
        return AppServices.getInstance().getSyncSourceContext().isEnabled();
    }

    private boolean isPermissionGranted() {
        return AppServices.getInstance().getPermissionChecker().isGranted(context);
    }

    /**
     * A source that cannot track changes gives no way to tell, so it is treated as always having
     * changes and never blocks a sync.
     */
    private boolean hasPendingLocalChanges() {
        SyncSource config = getSyncSourceConfig();
        if (config instanceof TrackableSyncSource) {
            return ((TrackableSyncSource) config).getChangesTracker().hasChanges();
        } else {
            return true;
        }
    }

    private boolean hasSyncAnchor() {
        // A stored last-sync timestamp above zero marks a source that has completed at least one
        // sync; the cast assumes the anchor is a TimestampAnchor.
        return ((TimestampAnchor) getSyncSourceConfig().getSyncAnchor()).getLast() > 0;
    }

    private boolean isUserLoggedIn() {
        return AppServices.getInstance().getSyncSourceContext().isLoggedIn();
    }

    private SyncSource getSyncSourceConfig() {
        return AppServices.getInstance().getSyncSource();
    }

    public boolean shouldSync(boolean checkLocalChanges) {
        if (!isUserLoggedIn()) {
            AppLogger.error(TAG, () -> "User is not logged in -> giving up");
            return false;
        }

        if (!isPluginEnabled()) {
            AppLogger.error(TAG, () -> "Contacts plugin is not enabled -> giving up");
            return false;
        }

        if (!isPermissionGranted()) {
            AppLogger.error(TAG, () -> "Contacts permission is not granted -> giving up");
            // Besides refusing, the user is told that the permission is missing.
            AppServices.getInstance().getPermissionNotifier().notifyPermissionMissing();
            return false;
        }

        if (!ensureAccount()) {
            AppLogger.error(TAG, () -> "Native account not created properly -> giving up");
            return false;
        }

        // Without an anchor the first sync always proceeds, even when checkLocalChanges is true,
        // because there is no baseline to compare changes against.
        if (hasSyncAnchor() && checkLocalChanges) {
            if (!hasPendingLocalChanges()) {
                AppLogger.error(TAG, () -> "No local changes to propagate -> giving up");
                return false;
            }
        }

        return true;
    }

    /**
     * Run a synchronization session for contacts. <br>
     *
     * @return true if the source still has no sync anchor after the session
     */
    public boolean runSync(OptionalValue<Integer> resetDirection) {
        AppLogger.info(TAG, () -> String.format("Contacts sync started"));
        // If synchronize throws, the finally block still logs completion and the exception
        // propagates, so this value is only read after a normal return.
        boolean hasAnchor;
        try {
            SyncSourceContext sourceContext = AppServices.getInstance().getSyncSourceContext();
            SyncInfo syncInfo = sourceContext.getSyncInfo();
            SyncSettings settings = sourceContext.getSyncSettings();
            DevInf cell = sourceContext.getServerDevInf();
            CancellableSyncTask task =
                new CancellableSyncTask(getSyncSourceConfig(), syncInfo, settings, cell, context,
                                        resetDirection);
            task.synchronize();
            hasAnchor = this.hasSyncAnchor();
        } finally {
            AppLogger.info(TAG, () -> String.format("Contacts sync completed"));
        }

        // For example, a first sync that ends without storing an anchor returns true.
        return !hasAnchor;
    }

    private class CancellableSyncTask extends SyncTask implements BusSubscriber {

        public CancellableSyncTask(SyncSource syncSourceConfig, SyncInfo syncInfo,
            SyncSettings settings, DevInf cell, Context context,
            OptionalValue<Integer> resetDirection) {
            super(syncSourceConfig, syncInfo, settings, cell, context);
            // Only a present reset direction switches the task to the refresh-mode mapping in
            // SyncTask.getSyncMode; otherwise the source's configured mode is used.
            resetDirection.ifPresent(integer -> configure(true, integer));
        }

        private void performSyncInternal() {
            AppServices.getInstance().getActivityTracker().trackActivity();
        }

        @Override
        public void synchronize() {
            // This calls the tracker hook of this subclass, not SyncTask's private method of the
            // same name.
            performSyncInternal();

            // Registering before the session starts lets a CancelSyncMessage posted by
            // ContactsSyncScheduler.cancelAllWork reach this task while it runs. Unregistering in
            // finally keeps a finished task from receiving later cancels.
            BusRegistry.register(CancelSyncMessage.class, this);
            try {
                super.synchronize();
            } finally {
                BusRegistry.unregister(CancelSyncMessage.class, this);
            }
        }

        @Override
        public void onBusMessage(BusMessage message) {
            if (message instanceof CancelSyncMessage) {
                this.cancel();
            }
        }

        @Override
        public boolean isMainThreadRequired() {
            return false;
        }
    }

    /**
     * Returns false only when the settings are missing and no account exists or can be added; a
     * missing username falls back to the fallback username.
     */
    private boolean ensureAccount() {
        SyncSourceInfo si = AppServices.getInstance().getSyncSourceInfo();
        SyncSourceContext sc = AppServices.getInstance().getSyncSourceContext();
        // return immediately if the settings are still available
        if (!si.isSettingsAvailable() || !sc.isSettingsAvailable()) {
            // recover the stored account
            AccountProvider accounts = AppServices.getInstance().getAccountProvider();
            Account account = accounts.getAccount(context);
            // if the account does not exist yet attempt to create it from the current username
            if (account == null) {
                String username = sc.getUsername();
                if (StringUtils.isBlank(username)) {
                    username = sc.getFallbackUsername();
                }
                String name = AppServices.getInstance().getAccountNameTemplate();
                // With a template "Contacts (${USERNAME})" and username "ann", the account is
                // created as "Contacts (ann)".
                name = name.replace("${USERNAME}", username);
                account = accounts.addAccount(context, name);
            }
            // If the account is still not available it could not be created
            if (account == null) {
                return false;
            }
        }
        return true;
    }
}
