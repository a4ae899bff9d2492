/*
 * Adjusts how the app's Android contacts integration appears. One helper turns off the sync
 * adapter service component. The others make an account's ungrouped contacts visible by adding a
 * row to the contacts Settings table. That path checks the permission first, waits briefly for the
 * account type's settings to clear, and then inserts a row only if none exists for that account.
 * Failures are logged and swallowed, so callers never see an error.
 */
package app.contacts;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.Settings;

import com.gallavio.contacts.work.ContactsSyncAdapterService;
import com.gallavio.util.AppLogger;

import app.core.services.AppServices;

/**
 * Contains methods which helps to handle sync of the android address books.
 */
public class ContactsSyncUtils {
    // Disables the contacts sync adapter component.
    public static void disableCustomContacts(Context context) {
        try {
            PackageManager p = context.getPackageManager();
            ComponentName com = new ComponentName(context,
                    ContactsSyncAdapterService.class);
            // DONT_KILL_APP keeps the running process alive while the component is disabled.
            p.setComponentEnabledSetting(com, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable t) {
            AppLogger.trace("ContactsSyncUtils",
                    () -> "Failed to disable custom contacts editor and contacts syncadapter ");
        }
    }

    // make contacts of the default account visible on the contact list.
    public static void setVisibilityForDefaultAccount(Context context) {
        // Looks up the account from the account provider and applies the same visibility logic to
        // it.
        Account account = AppServices.getInstance().getAccountProvider().getAccount(context);
        setAddressBookVisibility(context, account);
    }

    public static void setAddressBookVisibility(Context context, Account account) {

        Cursor c = null;
        try {

            // Returns without any change when the permission check fails.
            if (!AppServices.getInstance().getPermissionChecker().isGranted(context)) {
                return;
            }

            AppLogger.trace("ContactsSyncUtils", () -> "Setting address book visibility");

            // wait up to 5 seconds for the account settings to be empty
            long timeout = 5000;
            // Polls every 500 ms against a 5000 ms budget, about ten waits, while any settings row
            // for this account type exists; once the budget runs out it continues anyway.
            while (!hasNoAccountSettings(context, account.type) && timeout > 0) {
                AppLogger.debug("ContactsSyncUtils",
                        () -> "Account settings are not empty. Waiting 500ms");
                try {
                    Thread.sleep(500);
                    timeout = timeout - 500;
                } catch (Exception e) {
                }
            }

            ContentResolver cr = context.getContentResolver();
            c = cr.query(Settings.CONTENT_URI, new String[] {
                    Settings.UNGROUPED_VISIBLE
            }, Settings.ACCOUNT_NAME + " = ? AND " + Settings.ACCOUNT_TYPE + " = ?", new String[] {
                    account.name, account.type
            }, null);

            // If settings are not there we insert them
            if (c == null || c.getCount() == 0) {
                // A row already present for this name and type is left unchanged, even if it hides
                // ungrouped contacts.
                ContentValues v = new ContentValues();
                v.put(Settings.ACCOUNT_NAME, account.name);
                v.put(Settings.ACCOUNT_TYPE, account.type);
                v.put(Settings.UNGROUPED_VISIBLE, 1);
                cr.insert(Settings.CONTENT_URI, v);
            }

        } catch (Exception e) {
            // The error is logged only when level 0 is loggable; either way the method returns
            // normally.
            if (AppLogger.isLoggable(0)) {
                AppLogger.error("ContactsSyncUtils", () -> e.getMessage(), e);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static boolean hasNoAccountSettings(Context context, String accountType) {
        boolean res = false;
        Cursor sc = context.getContentResolver().query(Settings.CONTENT_URI, null,
                Settings.ACCOUNT_TYPE + " = ?", new String[] { accountType }, null);
        // True when the query returns no cursor or no rows for the type.
        if (sc == null || !sc.moveToFirst()) {
            res = true;
        }
        if (sc != null) {
            sc.close();
        }
        return res;
    }

}
