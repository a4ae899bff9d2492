package com.gallavio.contacts.sync;

import app.core.services.AppServices;

/**
 * The native address book account that the customization names in full, as the first
 * "type:name" entry of its native address book list.
 */
public class AccountConfig {

    private AccountConfig() {
    }

    private static String findDefaultEntry() {
        String[] entries = AppServices.getInstance().getSyncSourceInfo().getNativeAddressBook();
        if (entries != null) {
            for (String entry : entries) {
                int colon = entry.indexOf(':');
                if (colon > 0 && colon < entry.length() - 1) {
                    return entry;
                }
            }
        }
        return null;
    }

    public static boolean hasDefaultAccount() {
        return findDefaultEntry() != null;
    }

    /**
     * @return the account name of the default entry, or null when there is none
     */
    public static String getDefaultAccountName() {
        String entry = findDefaultEntry();
        return entry != null ? entry.substring(entry.indexOf(':') + 1) : null;
    }

    /**
     * @return the account type of the default entry, or null when there is none
     */
    public static String getDefaultAccountType() {
        String entry = findDefaultEntry();
        return entry != null ? entry.substring(0, entry.indexOf(':')) : null;
    }
}
