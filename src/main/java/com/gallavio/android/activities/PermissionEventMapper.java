package com.gallavio.android.activities;

import com.gallavio.analytics.constants.Event;
import com.gallavio.android.permissions.core.PermissionManager;

/**
 * The analytics events of the main permissions request: the disclaimer shown and its answers,
 * the warning about permissions not granted and its answers, and all permissions granted.
 */
public class PermissionEventMapper implements PermissionManager.PermissionEvents {

    @Override
    public Event grantedEvent() {
        return Event.PERMISSIONS_MAIN_ALL_PERMISSIONS_GRANTED;
    }

    @Override
    public Event acceptEvent() {
        return Event.PERMISSIONS_MAIN_DISCLAIMER_REPLIED_OK;
    }

    @Override
    public Event shownEvent() {
        return Event.PERMISSIONS_MAIN_DISCLAIMER_SHOWN;
    }

    @Override
    public Event settingsEvent() {
        return Event.PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_OK;
    }

    @Override
    public Event dismissEvent() {
        return Event.PERMISSIONS_MAIN_DISCLAIMER_REPLIED_KO;
    }

    @Override
    public Event deniedEvent() {
        return Event.PERMISSIONS_MAIN_WARN_NOT_GRANTED_SHOWN;
    }
}
