package com.gallavio.contacts.sync;

import com.gallavio.contacts.syncml.spds.SyncSettings;

/**
 * The parameters of a contacts sync session together with the settings of the device taking
 * part in it. The session may change the settings (as the message size the server accepts); they
 * are put back in the configuration when the session ends.
 */
public class SyncInfo extends SyncParameters {

    public SyncSettings config;

    public SyncInfo(SyncParameters parameters, SyncSettings config) {
        super(parameters);
        this.config = config;
    }
}
