package shared.core.contacts;

import android.accounts.Account;
import android.content.Context;

/**
 * Gives the contacts sync code the device account that holds the synced contacts.
 */
public interface AccountProvider {

    /**
     * The account, or null when it does not exist.
     */
    Account getAccount(Context context);

    /**
     * Creates the account with the given name; null when it cannot be created.
     */
    Account addAccount(Context context, String accountName);
}
