package shared.core.contacts;

/**
 * Lets the user know that contacts cannot be synced because the contacts permission is missing.
 */
public interface ContactItem {

    void notifyPermissionMissing();
}
