package com.gallavio.android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import bd.com.robi.mydrive.R;

import app.contacts.ContactsSyncUtils;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.util.Enumeration;

/**
 * Manages the single account of this application's account type in the Android account manager.
 */
public class AndroidAccounts {

    private static final String TAG_LOG = "AndroidAccountManager";

    // A flag to know if account removal was requested
    private static boolean accountRemoving;

    /**
     * Synchronized with the getter so another thread sees the flag as soon as removal starts or
     * ends.
     */
    private static synchronized void beginAccountRemoval() {
        accountRemoving = true;
    }

    private static synchronized void endAccountRemoval() {
        accountRemoving = false;
    }

    /**
     * Returns true if we are currently removing the account, from the moment
     * we call the Account manager service to the time it notifies completion
     */
    public static synchronized boolean isAccountRemoving() {
        return accountRemoving;
    }

    /**
     * Removes the given account from the account manager.
     */
    private static void removeAccount(Account userAccount, Context context) {
        try {
            // Removes the account and calls accountRemoved
            if (AppLogger.isLoggable(1)) {
                AppLogger.info(TAG_LOG, "Removing account: " + userAccount);
            }
            AccountManager accountManager = AccountManager.get(context);

            beginAccountRemoval();

            AccountManagerFuture<Boolean> future =
                    accountManager.removeAccount(userAccount, null, null);

            // Blocks until the account manager finishes, so this must not run on the main thread;
            // the flag stays set for the whole wait.
            future.getResult();

            // If removal throws, this is skipped and the flag stays true, and the sync sources are
            // not reset either.
            endAccountRemoval();

            // Sync state is reset only after removal completed without an exception.
            onAccountRemoved(userAccount, context);

        } catch (Exception e) {
            AppLogger.error(TAG_LOG, "Failed to remove account", e);
        }
    }

    public static Account getAccount(Context context) {
        if (context == null) {
            return null;
        }
        AccountManager accountManager = AccountManager.get(context);
        String accountType = context.getString(R.string.account_type);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        if (accounts != null && accounts.length > 0) {
            // Only the first account of the type is used; others are ignored.
            return accounts[0];
        }
        return null;
    }

    private static void setupAccount(Account account, Context context) {
        ContactsSyncUtils.setAddressBookVisibility(context, account);
    }

    /**
     * Removes the account of this application, if one exists.
     *
     * @param context the context used to access the account manager
     */
    public static void removeExistingAccount(Context context) {
        Account existingAccount = getAccount(context);
        if (existingAccount != null) {
            removeAccount(existingAccount, context);
        }
    }

    /**
     * Removes any existing account and adds a new one, named after the normalized user name.
     *
     * @param context  Context that wants to create the account
     * @param userName The user name the account name is built from
     * @param activity If an AccountAuthenticatorActivity, it receives the new account as result
     * @return the account object
     */
    public static Account addAccount(Context context, String userName, Activity activity) {
        // force-remove the existing account
        removeExistingAccount(context);

        if (AppLogger.isLoggable(1)) {
            AppLogger.info(TAG_LOG, "Adding account explicitly");
        }

        String accountType = context.getString(R.string.account_type);

        String accountName = normalizeAccountName(userName);

        Account account = new Account(accountName, accountType);
        AccountManager manager = AccountManager.get(context);
        if (manager.addAccountExplicitly(account, null, null)) {

            setupAccount(account, context);

            // The result bundle is set only when the account was actually added; the account
            // object is returned either way.
            if (activity != null && activity instanceof AccountAuthenticatorActivity) {
                // Pass the new account back to the account manager
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                ((AccountAuthenticatorActivity) activity).setAccountAuthenticatorResult(result);
            }
        }
        return account;
    }

    /**
     * Called after the account has been removed: resets the sync state
     * and the anchors of every sync source.
     */
    private static void onAccountRemoved(Account userAccount, Context context) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace(TAG_LOG, "accountRemoved: " + userAccount);
        }

        Enumeration<BaseSyncSource> syncSources = AppInitializer.getInstanceForContext(context).getPluginManager().getSyncSources();
        while (syncSources.hasMoreElements()) {
            BaseSyncSource syncSource = syncSources.nextElement();
            // Each source gets flag 128 and cleared anchors, then its state is committed and
            // persisted, so the change outlives a restart.
            syncSource.getConfig().setSourceStatus(128);
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug(TAG_LOG, "Reset anchors for source: " + syncSource.getName());
            }
            syncSource.getSyncConfig().getSyncAnchor().reset();
            syncSource.getConfig().commit();
            syncSource.getConfig().save();
        }
    }

    /**
     * Normalizes the account name by removing the leading 0s and + characters.
     */
    public static String normalizeAccountName(String accountName) {

        // A name of exactly "0" is kept as is. Other names lose every leading '+' and '0', so
        // "+0039123" becomes "39123", while "+00" becomes "".
        if (!accountName.equals("0") && StringUtils.isNotBlank(accountName)) {
            while (accountName.startsWith("+") || accountName.startsWith("0")) {
                accountName = accountName.substring(1);
            }            
        }
        if (AppLogger.isLoggable(1)) {
            AppLogger.info(TAG_LOG, "Normalized account name: " + accountName);
        }
        return accountName;
    }

}
