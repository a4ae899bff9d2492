package com.gallavio.contacts.sync;

import android.content.Context;

import app.core.services.AppServices;

/**
 * Builds the stores of the contacts that the app syncs.
 */
public class ContactsSourceFactory {

    private ContactsSourceFactory() {
    }

    /**
     * @return the contacts saved in the sync account of the device
     */
    public static ContactManager createSavedContactsSource(Context context) {
        AppServices services = AppServices.getInstance();
        return new ContactManager(context.getApplicationContext(), services.getSyncSourceInfo(),
                services.getSyncSourceContext());
    }
}
