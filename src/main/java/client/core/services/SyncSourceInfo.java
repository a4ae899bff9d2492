package client.core.services;

/**
 * The contacts sync settings that come with the app's customization.
 */
public interface SyncSourceInfo {

    /**
     * Whether contacts sync is part of the app.
     */
    boolean isEnabled();

    /**
     * The name of the database that holds the synced contacts.
     */
    String getStorageKey();

    /**
     * Minutes between two periodic contacts syncs.
     */
    int getSyncIntervalMinutes();

    /**
     * Whether the sync messages must be sent as WBXML.
     */
    boolean isWbxmlForced();

    boolean isSettingsAvailable();

    /**
     * Account types of the address books that count as the native one, as "type:name" pairs or
     * types alone.
     */
    String[] getNativeAddressBook();

    boolean isContactsSyncSupportsDisplayName();
}
