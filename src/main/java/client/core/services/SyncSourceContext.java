package client.core.services;

import com.gallavio.contacts.sync.SyncInfo;
import com.gallavio.contacts.syncml.spds.SyncSettings;
import com.gallavio.contacts.syncml.spds.SyncSourceStorage;

import framework.base.client.syncml.devinf.DevInf;

/**
 * The user's contacts sync state, kept in the app's configuration.
 */
public interface SyncSourceContext {

    /**
     * Whether the user has contacts sync switched on.
     */
    boolean isEnabled();

    void setEnabled(boolean value);

    /**
     * Whether the user's credentials have been verified.
     */
    boolean isLoggedIn();

    /**
     * Whether the server capabilities must be asked for at the next sync.
     */
    boolean needsServerCaps();

    /**
     * The device information last received from the server, null when none was received.
     */
    DevInf getServerDevInf();

    SyncInfo getSyncInfo();

    SyncSettings getSyncSettings();

    /**
     * Puts back the sync settings, as kept by the sync info, after a sync session.
     */
    void setConfig(SyncSettings config);

    boolean isSettingsAvailable();

    String getUsername();

    /**
     * The user name to use when no user name is set.
     */
    String getFallbackUsername();

    String getDeviceId();

    /**
     * Whether the synced data is sent encrypted.
     */
    boolean isEncryptionEnabled();

    /**
     * Whether a native address book is used: 2 until detected, 1 when one is set, 0 when none
     * is, 3 when the app's own account already holds contacts.
     */
    int getMode();

    void setMode(int mode);

    boolean hasNativeAddressBook();

    /**
     * The account type of the native address book, null when none is set.
     */
    String buildDefaultProfile();

    /**
     * The account name of the native address book, null when none is set.
     */
    String getDeviceInfo();

    /**
     * Sets the native address book and marks it available (1); with a null name or type it is
     * only marked unavailable (0).
     */
    void setNativeAddressBook(String accountName, String accountType);

    SyncSourceStorage getSyncSourceStorage();

    byte[] getBytes(String key, byte[] defaultValue);

    void putBytes(String key, byte[] value);

    void removeKey(String key);
}
