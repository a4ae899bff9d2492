package com.gallavio.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.util.AppLogger;

import app.core.services.AppServices;
import client.core.services.SyncSourceContext;
import client.core.services.SyncSourceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages contacts in Android's native contacts
 * database
 *
 */
public class NativeContactManager extends ContactManager {
    private Context context = null;
    private String[] accountInfo = {null,null};

    /**
     * Account name and type start as the configured defaults, if any; otherwise both stay null
     * until ensureAccountInfo runs on first use.
     */
    public NativeContactManager(Context context, SyncSourceInfo sourceInfo, SyncSourceContext cxt) {
        super(context, sourceInfo, cxt);
        this.context = context;

        loadAccountInfo();
    }

    /**
     * Deletes all contacts matching the given name
     *
     * @param name
     */
    private void deleteContactsByName(String name) {
        Cursor cur = null;
        try {

            StringBuffer whereclausebuf = new StringBuffer();
            // The name is placed inside quotes unescaped, so a name with a quote breaks the query;
            // LIKE also treats % and _ in it as wildcards.
            whereclausebuf.append(Contacts.DISPLAY_NAME).append(" LIKE ").append("'").append(name).append("'");
            cur = resolver.query(Contacts.CONTENT_URI, null, whereclausebuf.toString(), null, null);

            while(cur != null && cur.moveToNext()) {
                String key = cur.getString(cur.getColumnIndex(Contacts.LOOKUP_KEY));
                Uri findKey = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, key);
                // Deleting by lookup key removes the whole aggregated contact, with all its raw
                // contacts.
                resolver.delete(findKey, null, null);
            }

        } finally {
            if(cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * Insert a contact with the given name using no account type and
     * no account name to force Android to choose default account
     *
     * @param name
     */
    private void insertNamedContact(String name) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Null account name and type let the provider file this raw contact under the device
        // default account, which findAccountInfo can then find by its contact count.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());

        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());

        try {
            // A failed insert is only logged; the second search in ensureAccountInfo then simply
            // finds nothing more.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch(Exception e) {
            AppLogger.error("GallavioNativeContactManager", "Error inserting contact without accounttype ", e);
        }
    }

    /**
     * Lists the accounts on the device
     * @return
     */
    private List<Account> listAccounts() {
        List<Account> accounts = new ArrayList<Account>();

        Collections.addAll(accounts, AccountManager.get(context).getAccounts());

        return accounts;
    }

    /**
     * Load default values for accountName and accountType
     */
    private void loadAccountInfo() {
        // Set configured defaults
        if(AccountConfig.hasDefaultAccount()) {
            accountInfo[0] = AccountConfig.getDefaultAccountName();
            accountInfo[1] = AccountConfig.getDefaultAccountType();
        }
    }

    /**
     * Deletes everything in the native database
     */
    @Override
    public void deleteAll() throws IOException {

        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("GallavioNativeContactManager", "Deleting all contacts");
        }

        Uri delUri = prepareUri(ContactManager.RAW_CONTACTS_URI);
        int num = 0;

        // With no account type nothing is deleted and num stays 0, so the call passes without
        // error.
        if(getAccountType() != null) {
            String where = RawContacts.ACCOUNT_TYPE +  "=?";
            num = resolver.delete(delUri, where, new String[] {getAccountType()});
         }

        if(AppLogger.isLoggable(2)) {
            AppLogger.debug("GallavioNativeContactManager", "Deleted contacts count: " + num);
        }

        // delete returns a row count, so this branch only guards against a negative result.
        if (num < 0) {
            AppLogger.error("GallavioNativeContactManager", "Cannot delete all contacts");
            throw new IOException("Cannot delete contacts");
        }

    }

    /**
     * Count the items in the native datastore
     */
    @Override
    public int getCount() throws IOException {
        // Integer.MIN_VALUE marks an unset cached count; any other value is returned without a
        // query.
        if(Integer.MIN_VALUE != itemCount) {
            return itemCount;
        }

        int count = 0;
        // The count is of raw contacts in the current account that are not marked deleted.
        Cursor cur = queryContactIds();

        try {
            count = cur.getCount();
        } catch (Exception e) {
            AppLogger.error("GallavioNativeContactManager", "Cannot get all items keys: ", e);
            throw new IOException("Cannot get all items keys");
        } finally {
          cur.close();
        }

        return count;

    }

    /**
     * Query for contact ids in the native datastore
     *
     * @return - a cursor containing the contact ids or an empty matrix when no account name is set
     */
    @Override
    protected Cursor queryContactIds() {
        String[] projection = new String[] {BaseColumns._ID};
        StringBuffer whereclause = new StringBuffer();
        // On first use the account is looked up, as add does.
        if(getAccountName() == null && getAccountType() == null) {
            ensureAccountInfo();
        }
        // With no account name the result is an empty cursor that has only the _ID column.
        if(getAccountName() == null) {
            return new MatrixCursor(projection);
        }
        whereclause.append(RawContacts.ACCOUNT_NAME)
        .append("=?")
        .append(" AND ").append(RawContacts.ACCOUNT_TYPE)
        .append("=?")
        .append(" AND ").append(RawContacts.DELETED)
        .append("<>1");
        // A missing account type is matched as the text "null"
        String[] selectionArgs = new String[] {getAccountName(), String.valueOf(getAccountType())};
        return resolver.query(RawContacts.CONTENT_URI, projection, whereclause.toString(), selectionArgs, null);
    }


     /**
     * Find an existing contact account and return the account info
     *
     * @return account information as a name and type pair
     */
    public String[] findAccountInfo() {
        String accountName = null;
        String accountType = null;
        String[] accountinfo = new String[] { accountName, accountType };

        List<String> knownaccount_types = new ArrayList<String>();
        // Only accounts whose type is in this list can be chosen.
        Collections.addAll(knownaccount_types, KnownAccountTypes.getAccountTypes());

        List<Account> accounts = null;
        HashMap<Account, Integer> acctCount = new HashMap<Account, Integer>();

        accounts = listAccounts();

        if (!accounts.isEmpty()) {
            for (Account account : accounts) {
                // The first device account with a known type wins, in AccountManager order.
                accountinfo = matchAccount(knownaccount_types, account);
                if(accountinfo[0] != null && accountinfo[1] != null){
                    return accountinfo;
                }
                acctCount.put(account, 0);
            }
        }

        // Adds accounts that own raw contacts; device accounts are already keys with count 0.
        acctCount = countAccounts(acctCount);
        // Leaves only accounts that own contacts but are not device accounts, for example where
        // the provider stored the test contact.
        acctCount = removeAccounts(acctCount, accounts);

        // HashMap order is not defined, so when several leftovers have known types, which one is
        // picked is not fixed; the counts are never compared.
        for (Map.Entry<Account, Integer> entry : acctCount.entrySet()) {
            Account account = entry.getKey();
            accountinfo = matchAccount(knownaccount_types, account);
            if(accountinfo[0] != null && accountinfo[1] != null){
                break;
            }
        }

        // Returns a pair of nulls when nothing matches.
        return accountinfo;

    }

    /**
     * Does the contacts collection have contacts in it
     * Only works for schemes that have a valid account type
     * @return whether the store has contacts
     */
    public boolean hasContacts() {
        String columns[] = new String[] { RawContacts.ACCOUNT_TYPE };
        boolean hasrows = false;
        Cursor cur = null;

        try {
            // Matches the type from AppServices, not this handler's type; the value is put in the
            // SQL text unescaped.
            cur = context.getContentResolver().query(RawContacts.CONTENT_URI, columns, RawContacts.ACCOUNT_TYPE  +
                    "='" + AppServices.getInstance().getAccountType()  + "'", null, null);
            if(cur != null && cur.getCount() > 0) {
                hasrows = true;
            }
        } catch(Exception e) {
            // Errors are logged and reported as no contacts.
            AppLogger.error("GallavioNativeContactManager", "Error checking number of omh contacts  ", e);
        } finally {
            if(cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return hasrows;
    }

    /**
     * Do the last ditch effort scheme to find accounts
     */
    public void ensureAccountInfo() {

        // An unusual name, so deleteContactsByName is unlikely to match a real user's contact.
        String testName = "abc123$FunUser$321cba";

        // Return immediately if the accountInfo has been loaded
        if(accountInfo[0] != null && accountInfo[1] != null) {
            return;
        }

        try {
            accountInfo = findAccountInfo();

            if(AppLogger.isLoggable(3) && accountInfo[0] != null && accountInfo[1] != null) {
                AppLogger.trace("GallavioNativeContactManager", "c " + accountInfo[1]);
            }

            if(accountInfo[0] != null && accountInfo[1] != null) {
               return;
            }

            // We can't find an account so create an alleged contact with no account name or account type
            // to force Android to toss it into the default account
            insertNamedContact(testName);

            // Look again for the account now holding the new contact
            accountInfo = findAccountInfo();

            if(AppLogger.isLoggable(3) && accountInfo[0] != null && accountInfo[1] != null) {
                AppLogger.trace("GallavioNativeContactManager", "Using Account type: " + accountInfo[1]);
            }

        } finally {
            // Always runs, so the test contact is removed even when the search throws; it also
            // runs on the early returns above.
            deleteContactsByName(testName);
        }
    }

    /**
     * Try to find your preferred account in the set of current accounts
     *
     * @param knownaccount_types
     * @param account
     * @return
     */
    protected String[] matchAccount(List<String> knownaccount_types, Account account) {
        String accountName = null;
        String accountType = null;
        // Both entries null means no match; callers check both for null.
        String[] accountinfo = new String[] { accountName, accountType };

        if(knownaccount_types.contains(account.type)) {
            // Match: the account's own name and type.
            accountinfo = new String[] { "", "" };
            accountinfo[0] = account.name;
            accountinfo[1] = account.type;
            return accountinfo;
        }
        return accountinfo;
    }

    /**
     * Count the preexisting contacts here
     *
     * @param acctCount
     * @return
     */
    public HashMap<Account, Integer> countAccounts(HashMap<Account, Integer> acctCount) {
        Cursor cur = null;

        try {
            String columns[] = new String[] { RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME };

            cur = context.getContentResolver().query(RawContacts.CONTENT_URI, columns, null,null,null);

            // moveToFirst is false on an empty cursor, so the loop body is skipped.
            if(cur != null && cur.moveToFirst()) {
                do {

                    String name;
                    String type;
                    name = cur.getString(cur.getColumnIndex(RawContacts.ACCOUNT_NAME));
                    type = cur.getString(cur.getColumnIndex(RawContacts.ACCOUNT_TYPE));

                    // Raw contacts with no account cannot become Account keys, so they are
                    // skipped.
                    if (name == null || type == null) {
                        continue;
                    }

                    Account currentAccount = new Account(name, type);
                    // Account equality uses name and type, so rows from one account add to one
                    // counter.
                    if (!acctCount.containsKey(currentAccount)) {
                        acctCount.put(currentAccount, 0);
                    }
                    // Counts one per raw contact row, including rows marked deleted.
                    acctCount.put(currentAccount, acctCount.get(currentAccount) + 1);
                } while (cur.moveToNext());

            } // end outer if
        } finally {
            if(cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return acctCount;

    }

    /**
     * Gets the accountname of this handler
     */
    @Override
    public String getAccountName() {
        return accountInfo[0];
    }

    /**
     * Gets the account type of this content handler
     */
    @Override
    public String getAccountType() {
        return accountInfo[1];
    }

    /**
     * Remove the preexisting accounts list
     *
     * @param acctCount
     * @param accounts
     * @return
     */
    private HashMap<Account, Integer> removeAccounts(HashMap<Account, Integer> acctCount, List<Account> accounts) {
        // Takes out every device account, so only accounts known from contact rows alone remain.
        if (!accounts.isEmpty()) {
            for (Account account : accounts) {
                if (acctCount.containsKey(account)) {
                    acctCount.remove(account);
                }
            }
        }
        return acctCount;
    }


    /**
     * Add a contact to the list of contacts that will be added on commit
     *
     * @param contact
     * @return null always
     */
    @Override
    public String add(ContactItem contact) throws IOException {
        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("GallavioNativeContactManager", "Saving contact");
        }

        // Flushes pending operations once 419 have built up, so each batch sent stays bounded.
        if(pendingOps.size() >= 419) {
            committedKeys.addAll(commit());
        }

        // Raw contacts are inserted through prepareUri's form of the raw contacts URI, as in
        // deleteAll.
        Uri insUri = prepareUri(ContactManager.RAW_CONTACTS_URI);

        // Get story about accounts only once here if we have not done it yet
        if(accountInfo[0] == null && accountInfo[1] == null) {
            ensureAccountInfo();
        }

        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("GallavioNativeContactManager", "Using Account: " + accountInfo[0] + ":" + accountInfo[1]);
        }

        ContentProviderOperation insOp =
            ContentProviderOperation.newInsert(insUri)
            .withValue(RawContacts.ACCOUNT_NAME, accountInfo[0])
            .withValue(RawContacts.ACCOUNT_TYPE, accountInfo[1])
            .build();

        pendingOps.add(insOp);
        // Index of this raw contact insert, which the data rows that follow refer back to.
        rawContactOpIndex = pendingOps.size() - 1;

        // Remember the position of the raw contact insert
        rawContactOpIndexes.add(rawContactOpIndex);

        // Data rows are added after the raw contact insert so they can refer back to its index.
        addContactData(contact, null, pendingOps);

        // We don't need to return a keyed item here
        return null;
    }

}
