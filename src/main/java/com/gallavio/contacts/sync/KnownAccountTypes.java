package com.gallavio.contacts.sync;

import app.core.services.AppServices;

import java.util.ArrayList;
import java.util.List;

/**
 * The account types of the address books that count as the device's native one, as the
 * customization lists them ("type" or "type:name" entries).
 */
public class KnownAccountTypes {

    private KnownAccountTypes() {
    }

    public static String[] getAccountTypes() {
        String[] entries = AppServices.getInstance().getSyncSourceInfo().getNativeAddressBook();
        List<String> types = new ArrayList<String>();
        if (entries != null) {
            for (String entry : entries) {
                int colon = entry.indexOf(':');
                types.add(colon >= 0 ? entry.substring(0, colon) : entry);
            }
        }
        return types.toArray(new String[0]);
    }
}
