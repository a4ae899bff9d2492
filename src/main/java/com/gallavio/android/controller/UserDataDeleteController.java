package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.contacts.sync.PimDataResetter;
import com.gallavio.transfer.pending.PendingDownloadRepository;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.AppLogger;

import app.core.services.AppServices;
import client.core.services.SyncSourceContext;
import client.core.services.SyncSourceInfo;

import java.io.IOException;

public class UserDataDeleteController extends UserDataDeleter {

    private Context context;

    public UserDataDeleteController(Controller controller, Context context) {
        super(controller);
        this.context = context;
    }

    @Override
    public void resetUserData() {
        // Base reset runs first, then the PIM data, then the pending transfer queues, then the app
        // settings.
        super.resetUserData();
        
        // This method revert all user data changes according to the policy. These
        // changes have to be done synchronously otherwise the activity may start before
        // all data have actually been changed. For this reason we do perform
        // some relatively long running operations here.
        // Currently the only long running operations are:
        // 1) resetting the pim sources
        try {
            // PIM sources are reset only when the permission checker reports them visible. An
            // IOException is logged and the rest of the reset still runs.
            if (PermissionManager.PermissionChecker.create(context).hasContactsPermission()) {
                SyncSourceInfo syncSourceInfo = AppServices.getInstance().
                        getSyncSourceInfo();
                SyncSourceContext sourceContext = AppServices.getInstance().getSyncSourceContext();
                PimDataResetter pimDataReset = new PimDataResetter(context, syncSourceInfo, sourceContext);
                pimDataReset.reset();
            }
        } catch (IOException e) {
            AppLogger.error("AndroidUserDataDeleter", "Failed to reset PIM data", e);
        }
        
        // The queues are cleared so that no upload or download from the previous user's data
        // resumes after the reset.
        PendingUploadRepository pendingUploadRepository = PendingUploadRepository.getInstance(context);
        pendingUploadRepository.clear();
        PendingDownloadRepository pendingDownloadRepository = PendingDownloadRepository.getInstance(context);
        pendingDownloadRepository.clear();
        
        resetAppSettings();
    }

    /**
     * Overridable so that a subclass can change how the sync settings are reset.
     */
    protected void resetAppSettings() {
        AppInitializer.getInstanceForContext(context).getSyncHelper().reset();
    }
}
