/*
 * Connects the sync engine to the Android contacts provider for the raw contacts of one account.
 * Reads use the plain provider URIs: ids and versions come from the raw contacts table, and each
 * contact's data rows are turned into a ContactItem by mime type. Writes use the sync adapter
 * URIs. add only queues a raw contact insert plus data inserts that point back to it in
 * pendingOps, and commit sends them as one batch and maps the results to new keys. The cached
 * count, the pending operations and their saved indexes are state that add, commit and the delete
 * methods keep in step, so the keys of added contacts are known only after a commit.
 */
package com.gallavio.contacts.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.sync.SyncItem;
import com.gallavio.util.AppLogger;

import app.core.services.AppServices;
import app.sync.props.Element2;
import client.core.services.SyncSourceContext;
import client.core.services.SyncSourceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Reads and writes the contacts of the sync account in the device's contacts provider. Writes go
 * through the sync adapter form of the provider URIs, so they do not mark the contacts dirty.
 * Additions are collected and sent to the provider in batches by commit.
 */
public class ContactManager extends ItemList<ContactItem> implements ContactStore {

    private static final String TAG_LOG = "ContactManager";

    /**
     * Kept in its plain form. prepareUri turns it into the sync adapter form for writes, while the
     * reads in queryContactIds and getVersions use RawContacts.CONTENT_URI directly.
     */
    protected static final Uri RAW_CONTACTS_URI = RawContacts.CONTENT_URI;

    /** The vCard properties a contact of the provider can hold */
    private static final String[] STORED_PROPERTIES = {
        "N", "FN", "NICKNAME", "TEL", "EMAIL", "ADR", "ORG", "TITLE", "URL", "BDAY", "NOTE"
    };

    /**
     * Taken from the context once and used for every query, batch and delete of this class.
     */
    protected final ContentResolver resolver;
    /**
     * Decides whether the display name is synced, both in getPropertyFilters and in
     * addContactData.
     */
    protected final SyncSourceInfo sourceInfo;
    protected final SyncSourceContext sourceContext;

    /** The cached number of contacts; Integer.MIN_VALUE while it is not known */
    protected int itemCount = Integer.MIN_VALUE;

    /** Operations waiting for commit */
    protected final ArrayList<ContentProviderOperation> pendingOps = new ArrayList<ContentProviderOperation>();
    /** Index in pendingOps of the last raw contact insert */
    protected int rawContactOpIndex = -1;
    /** Indexes in pendingOps of all the raw contact inserts, in the order of add */
    protected final List<Integer> rawContactOpIndexes = new ArrayList<Integer>();
    /** Keys of the contacts already sent by add, returned by the next commit */
    protected final Vector<String> committedKeys = new Vector<String>();

    /**
     * Only the resolver is fixed here; the account is looked up again by getAccountName and
     * getAccountType on each call.
     */
    public ContactManager(Context context, SyncSourceInfo sourceInfo, SyncSourceContext cxt) {
        super(context);
        this.resolver = context.getContentResolver();
        this.sourceInfo = sourceInfo;
        this.sourceContext = cxt;
    }

    /**
     * @return the name of the account holding the synced contacts, or null when there is none
     */
    public String getAccountName() {
        // Asked of the account provider on every call; nothing is cached here.
        Account account = AppServices.getInstance().getAccountProvider().getAccount(context);
        return account != null ? account.name : null;
    }

    /**
     * @return the type of the account holding the synced contacts, or null when there is none
     */
    public String getAccountType() {
        Account account = AppServices.getInstance().getAccountProvider().getAccount(context);
        return account != null ? account.type : null;
    }

    /**
     * Turns a provider URI into its sync adapter form.
     */
    protected Uri prepareUri(Uri uri) {
        // With CALLER_IS_SYNCADAPTER=true the provider treats the caller as the sync adapter:
        // deletes remove rows at once instead of setting DELETED, and changes do not set DIRTY.
        return uri.buildUpon()
                  .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                  .build();
    }

    /**
     * Queries the ids of the raw contacts of the account that are not marked deleted.
     *
     * @return the cursor, or an empty one when there is no account
     */
    protected Cursor queryContactIds() {
        String[] projection = new String[] {BaseColumns._ID};
        String accountName = getAccountName();
        String accountType = getAccountType();
        // Both parts of the account are needed to select its rows. Without them an empty cursor
        // with the same single column is returned, so callers can loop over it and close it with
        // no null check.
        if (accountName == null || accountType == null) {
            return new MatrixCursor(projection);
        }
        // Rows the provider has only marked deleted (DELETED=1) are left out, so they are neither
        // listed nor counted.
        String where = RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND "
                + RawContacts.DELETED + "<>1";
        Cursor cursor = resolver.query(RawContacts.CONTENT_URI, projection, where,
                new String[] {accountName, accountType}, null);
        // The provider can return null; that case also falls back to an empty cursor, so a failed
        // query reads as no contacts.
        return cursor != null ? cursor : new MatrixCursor(projection);
    }

    @Override
    public Vector listGroups() throws IOException {
        Vector<String> keys = new Vector<String>();
        // Keys are the raw contact _ID values read as strings, in the cursor's order.
        Cursor cur = queryContactIds();
        try {
            while (cur.moveToNext()) {
                keys.addElement(cur.getString(0));
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, "Cannot get all items keys: ", e);
            throw new IOException("Cannot get all items keys");
        } finally {
            cur.close();
        }
        return keys;
    }

    @Override
    public Enumeration enumerateGroups() throws IOException {
        // The keys are read once, up front, so contacts added or deleted afterwards do not change
        // what this enumeration walks. Each contact is loaded only when it is reached.
        final Vector keys = listGroups();
        return new Enumeration<ContactItem>() {
            private int index = 0;

            @Override
            public boolean hasMoreElements() {
                return index < keys.size();
            }

            @Override
            public ContactItem nextElement() {
                if (!hasMoreElements()) {
                    throw new NoSuchElementException();
                }
                String key = (String) keys.elementAt(index++);
                try {
                    // Enumeration cannot throw checked exceptions, so a failed load, such as a
                    // contact deleted since the keys were listed, comes out as
                    // IllegalStateException with the IOException as cause.
                    return load(Long.parseLong(key));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot load contact " + key, e);
                }
            }
        };
    }

    @Override
    public void removeGroup(String key) throws IOException {
        // The key must be a decimal raw contact id; anything else throws NumberFormatException.
        deleteItem(Long.parseLong(key));
    }

    /**
     * Removes every raw contact of the account.
     */
    @Override
    public void deleteAll() throws IOException {
        String accountName = getAccountName();
        String accountType = getAccountType();
        // With no account nothing is deleted and the cached count is kept.
        if (accountName == null || accountType == null) {
            return;
        }
        // DELETED is not filtered here, so rows already marked deleted are removed too. The sync
        // adapter URI makes the removal final.
        int num = resolver.delete(prepareUri(RAW_CONTACTS_URI),
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[] {accountName, accountType});
        AppLogger.debug(TAG_LOG, "Deleted contacts count: " + num);
        // The count is unknown after the delete, so the next getCount queries again.
        itemCount = Integer.MIN_VALUE;
    }

    @Override
    public int getCount() throws IOException {
        // Integer.MIN_VALUE marks the cache as empty. deleteAll, deleteItem and commit reset it,
        // while update keeps it because it does not change how many contacts exist.
        if (Integer.MIN_VALUE != itemCount) {
            return itemCount;
        }
        Cursor cur = queryContactIds();
        try {
            // Uses the same filter as listGroups, so with no account the count is 0 and is cached
            // as such.
            itemCount = cur.getCount();
        } finally {
            cur.close();
        }
        return itemCount;
    }

    @Override
    public Map<String, Long> getVersions() throws IOException {
        Map<String, Long> versions = new HashMap<String, Long>();
        String accountName = getAccountName();
        String accountType = getAccountType();
        // No account gives an empty map, unlike a null cursor below, which is an error.
        if (accountName == null || accountType == null) {
            return versions;
        }
        Cursor cur = resolver.query(RawContacts.CONTENT_URI,
                new String[] {RawContacts._ID, RawContacts.VERSION},
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND "
                        + RawContacts.DELETED + "<>1",
                new String[] {accountName, accountType}, null);
        if (cur == null) {
            throw new IOException("Cannot read contact versions");
        }
        try {
            while (cur.moveToNext()) {
                // Keys are the same _ID strings as those of listGroups, each mapped to the raw
                // contact's VERSION.
                versions.put(cur.getString(0), cur.getLong(1));
            }
        } finally {
            cur.close();
        }
        return versions;
    }

    @Override
    public ContactItem load(long key) throws IOException {
        // Reads every data row of the raw contact with all columns, since readData picks the
        // columns by mime type.
        Cursor cur = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                new String[] {String.valueOf(key)}, null);
        if (cur == null) {
            throw new IOException("Cannot load contact " + key);
        }
        ContactItem contact = new ContactItem();
        boolean found = false;
        try {
            while (cur.moveToNext()) {
                found = true;
                readData(cur, contact);
            }
        } finally {
            cur.close();
        }
        // An unknown id and a raw contact with no data rows both end here; the two cannot be told
        // apart.
        if (!found) {
            throw new IOException("Contact not found: " + key);
        }
        return contact;
    }

    private static String getString(Cursor cur, String column) {
        // A column missing from the cursor gives null instead of an exception.
        int idx = cur.getColumnIndex(column);
        return idx >= 0 ? cur.getString(idx) : null;
    }

    private static int getInt(Cursor cur, String column) {
        int idx = cur.getColumnIndex(column);
        // A missing column and a NULL value both give 0.
        return idx >= 0 && !cur.isNull(idx) ? cur.getInt(idx) : 0;
    }

    /**
     * Name, organization, nickname and note are single values, so a later row of the same kind
     * overwrites an earlier one. Phones, emails, addresses and websites are appended. Rows of any
     * other mime type are skipped.
     */
    private void readData(Cursor cur, ContactItem contact) {
        String mimeType = getString(cur, Data.MIMETYPE);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            contact.setDisplayName(getString(cur, StructuredName.DISPLAY_NAME));
            contact.setGivenName(getString(cur, StructuredName.GIVEN_NAME));
            contact.setFamilyName(getString(cur, StructuredName.FAMILY_NAME));
            contact.setMiddleName(getString(cur, StructuredName.MIDDLE_NAME));
            contact.setPrefix(getString(cur, StructuredName.PREFIX));
            contact.setSuffix(getString(cur, StructuredName.SUFFIX));
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            contact.addPhone(getInt(cur, Phone.TYPE), getString(cur, Phone.NUMBER));
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            contact.addEmail(getInt(cur, Email.TYPE), getString(cur, Email.ADDRESS));
        } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ContactItem.Address address = new ContactItem.Address(getInt(cur, StructuredPostal.TYPE));
            address.poBox = getString(cur, StructuredPostal.POBOX);
            // NEIGHBORHOOD fills the address's extended field, and addContactData writes it back
            // to the same column.
            address.extended = getString(cur, StructuredPostal.NEIGHBORHOOD);
            address.street = getString(cur, StructuredPostal.STREET);
            address.city = getString(cur, StructuredPostal.CITY);
            address.region = getString(cur, StructuredPostal.REGION);
            address.postalCode = getString(cur, StructuredPostal.POSTCODE);
            address.country = getString(cur, StructuredPostal.COUNTRY);
            contact.addAddress(address);
        } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
            contact.setCompany(getString(cur, Organization.COMPANY));
            contact.setDepartment(getString(cur, Organization.DEPARTMENT));
            contact.setJobTitle(getString(cur, Organization.TITLE));
        } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
            contact.setNickname(getString(cur, Nickname.NAME));
        } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
            contact.setNote(getString(cur, Note.NOTE));
        } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            contact.addWebsite(getInt(cur, Website.TYPE), getString(cur, Website.URL));
        } else if (Event.CONTENT_ITEM_TYPE.equals(mimeType)
                && getInt(cur, Event.TYPE) == Event.TYPE_BIRTHDAY) {
            // Only events of the birthday type are read; START_DATE is kept as the provider's
            // string.
            contact.setBirthday(getString(cur, Event.START_DATE));
        }
    }

    /**
     * Adds a contact to the operations that commit sends.
     *
     * @return null: the key is known after commit
     */
    @Override
    public String add(ContactItem contact) throws IOException {
        // Sends the pending operations once 419 have built up, so each batch stays bounded
        if (pendingOps.size() >= 419) {
            // The flush runs before this contact's raw insert, so a contact's raw row and its data
            // rows always go out in the same batch, and their back-references stay valid. The
            // returned keys wait in committedKeys and come first in the next commit's result.
            // Because the size is checked before adding, a flushed batch holds at least 419
            // operations and can exceed that by the operations of the last contact queued.
            committedKeys.addAll(commit());
        }
        ContentProviderOperation insOp =
            ContentProviderOperation.newInsert(prepareUri(RAW_CONTACTS_URI))
            .withValue(RawContacts.ACCOUNT_NAME, getAccountName())
            .withValue(RawContacts.ACCOUNT_TYPE, getAccountType())
            .build();
        // Recorded before the data rows are built, because newDataInsert reads rawContactOpIndex
        // to point at this insert. Example: with pendingOps empty, the raw insert lands at index
        // 0. A contact with a name and two phones adds three rows, so the next add puts its raw
        // insert at index 4.
        pendingOps.add(insOp);
        rawContactOpIndex = pendingOps.size() - 1;
        rawContactOpIndexes.add(rawContactOpIndex);
        addContactData(contact, null, pendingOps);
        // The new id appears only in a later commit's keys, in the same order as the adds.
        return null;
    }

    @Override
    public Vector<String> commit() throws IOException {
        // Keys from flushes made inside add come first, then one key per raw contact in this
        // batch.
        Vector<String> keys = new Vector<String>(committedKeys);
        committedKeys.clear();
        if (pendingOps.isEmpty()) {
            // With nothing queued, only the keys held from earlier flushes are returned.
            return keys;
        }
        try {
            // applyBatch runs the operations in list order and returns one result per operation,
            // so each index saved in rawContactOpIndexes finds the result of its raw contact
            // insert.
            ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, pendingOps);
            for (Integer index : rawContactOpIndexes) {
                Uri uri = results[index].uri;
                // The new id is the last segment of the returned URI. A result with no URI gives a
                // null key, which keeps the keys lined up with the adds.
                keys.addElement(uri != null ? String.valueOf(ContentUris.parseId(uri)) : null);
            }
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, "Cannot commit contacts", e);
            throw new IOException("Cannot commit contacts: " + e);
        } finally {
            // Cleared whether or not the batch succeeded, so a failed batch is not sent again and
            // rawContactOpIndex no longer points into the list.
            pendingOps.clear();
            rawContactOpIndexes.clear();
            rawContactOpIndex = -1;
            itemCount = Integer.MIN_VALUE;
        }
        return keys;
    }

    /**
     * Replaces the data of the contact: its rows are deleted and written again.
     */
    @Override
    public void update(long key, ContactItem contact) throws IOException {
        // The delete and the inserts go in one batch, with the delete first; in the other order
        // the delete would remove the rows just written. The inserts carry the explicit key, so
        // rawContactOpIndex and pendingOps are not touched.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(prepareUri(Data.CONTENT_URI))
                .withSelection(Data.RAW_CONTACT_ID + "=?", new String[] {String.valueOf(key)})
                .build());
        addContactData(contact, key, ops);
        // A failure of any operation in the batch is reported as IOException. The raw contact row
        // itself is never changed here.
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            AppLogger.error(TAG_LOG, "Cannot update contact " + key, e);
            throw new IOException("Cannot update contact " + key + ": " + e);
        }
    }

    @Override
    public void deleteItem(long key) {
        // Deletes the raw contact row itself; through the sync adapter URI it is removed at once
        // rather than flagged. The count cache is reset even though the number of deleted rows is
        // not checked.
        resolver.delete(prepareUri(ContentUris.withAppendedId(RAW_CONTACTS_URI, key)), null, null);
        itemCount = Integer.MIN_VALUE;
    }

    @Override
    public void setDirtyFlags(Vector items) throws IOException {
        // Each item must be a SyncItem whose key is a raw contact _ID. Two updates run per item:
        // DIRTY is set to 0, then SOURCE_ID is set to the key only when it is NULL or empty, so a
        // source id already stored is kept.
        Uri uri = prepareUri(RAW_CONTACTS_URI);
        try {
            for (int i = 0; i < items.size(); i++) {
                String key = ((SyncItem) items.elementAt(i)).getKey();
                ContentValues clean = new ContentValues();
                clean.put(RawContacts.DIRTY, 0);
                resolver.update(uri, clean, RawContacts._ID + "=?", new String[] {key});
                ContentValues sourceId = new ContentValues();
                sourceId.put(RawContacts.SOURCE_ID, key);
                resolver.update(uri, sourceId, RawContacts._ID + "=? AND (" + RawContacts.SOURCE_ID
                        + " IS NULL OR " + RawContacts.SOURCE_ID + "='')", new String[] {key});
            }
        } catch (RuntimeException e) {
            // Any runtime failure, including a ClassCastException from an item of another type,
            // ends the loop and becomes IOException. Items handled before it stay updated.
            throw new IOException("Cannot clear dirty flags: " + e);
        }
    }

    /**
     * The properties that a contact of the provider can hold; the display name only when the
     * customization syncs it.
     */
    @Override
    public Vector getPropertyFilters() {
        // Entries follow the order of STORED_PROPERTIES, each an Element2 carrying only the
        // property name.
        Vector properties = new Vector();
        for (String name : STORED_PROPERTIES) {
            // FN is left out when the display name is not synced. This matches addContactData,
            // which then writes DISPLAY_NAME only for contacts with no name parts.
            if ("FN".equals(name) && !sourceInfo.isContactsSyncSupportsDisplayName()) {
                continue;
            }
            Element2 property = new Element2();
            property.setPropName(name);
            properties.addElement(property);
        }
        return properties;
    }

    /**
     * Adds the insert operations of the data rows of a contact.
     *
     * @param rawContactId the raw contact the rows belong to, or null for the raw contact inserted
     *                     last in ops (at rawContactOpIndex)
     */
    protected void addContactData(ContactItem contact, Long rawContactId,
                                  ArrayList<ContentProviderOperation> ops) {
        // All data inserts use the sync adapter URI. Rows are built in a fixed order: name,
        // phones, emails, addresses, organization, nickname, websites, birthday, note. A contact
        // with none of these adds no operations, which leaves a raw contact without data.
        Uri dataUri = prepareUri(Data.CONTENT_URI);
        if (contact.hasName() || contact.getDisplayName() != null) {
            ContentProviderOperation.Builder b = newDataInsert(dataUri, rawContactId, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.GIVEN_NAME, contact.getGivenName())
                    .withValue(StructuredName.FAMILY_NAME, contact.getFamilyName())
                    .withValue(StructuredName.MIDDLE_NAME, contact.getMiddleName())
                    .withValue(StructuredName.PREFIX, contact.getPrefix())
                    .withValue(StructuredName.SUFFIX, contact.getSuffix());
            // DISPLAY_NAME is written when it is synced, or when the contact has no structured
            // name parts. Example: with display names not synced, a contact holding only a display
            // name still stores it, while one that also has a given name drops it.
            if (sourceInfo.isContactsSyncSupportsDisplayName() || !contact.hasName()) {
                b.withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName());
            }
            ops.add(b.build());
        }
        for (ContactItem.Field phone : contact.getPhones()) {
            ops.add(newDataInsert(dataUri, rawContactId, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone.value)
                    .withValue(Phone.TYPE, phone.type)
                    .build());
        }
        for (ContactItem.Field email : contact.getEmails()) {
            ops.add(newDataInsert(dataUri, rawContactId, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email.value)
                    .withValue(Email.TYPE, email.type)
                    .build());
        }
        for (ContactItem.Address address : contact.getAddresses()) {
            ops.add(newDataInsert(dataUri, rawContactId, StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.TYPE, address.type)
                    .withValue(StructuredPostal.POBOX, address.poBox)
                    .withValue(StructuredPostal.NEIGHBORHOOD, address.extended)
                    .withValue(StructuredPostal.STREET, address.street)
                    .withValue(StructuredPostal.CITY, address.city)
                    .withValue(StructuredPostal.REGION, address.region)
                    .withValue(StructuredPostal.POSTCODE, address.postalCode)
                    .withValue(StructuredPostal.COUNTRY, address.country)
                    .build());
        }
        // One organization row is written when any of company, department or title is set; the
        // missing ones are written as null.
        if (contact.getCompany() != null || contact.getDepartment() != null || contact.getJobTitle() != null) {
            ops.add(newDataInsert(dataUri, rawContactId, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, contact.getCompany())
                    .withValue(Organization.DEPARTMENT, contact.getDepartment())
                    .withValue(Organization.TITLE, contact.getJobTitle())
                    .build());
        }
        if (contact.getNickname() != null) {
            ops.add(newDataInsert(dataUri, rawContactId, Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, contact.getNickname())
                    .build());
        }
        for (ContactItem.Field website : contact.getWebsites()) {
            ops.add(newDataInsert(dataUri, rawContactId, Website.CONTENT_ITEM_TYPE)
                    .withValue(Website.URL, website.value)
                    .withValue(Website.TYPE, website.type)
                    .build());
        }
        // The birthday is stored as an event of the birthday type, the only event kind readData
        // reads back.
        if (contact.getBirthday() != null) {
            ops.add(newDataInsert(dataUri, rawContactId, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.START_DATE, contact.getBirthday())
                    .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                    .build());
        }
        if (contact.getNote() != null) {
            ops.add(newDataInsert(dataUri, rawContactId, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, contact.getNote())
                    .build());
        }
    }

    /**
     * With an explicit id, as update passes, the row points at that raw contact. With null, it
     * back-references the result of the operation at rawContactOpIndex, so add must already have
     * queued the raw insert in the same list. Example: a rawContactOpIndex of 4 makes the provider
     * fill RAW_CONTACT_ID with the id from the fifth operation's result.
     */
    private ContentProviderOperation.Builder newDataInsert(Uri dataUri, Long rawContactId, String mimeType) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(dataUri);
        if (rawContactId != null) {
            b.withValue(Data.RAW_CONTACT_ID, rawContactId);
        } else {
            b.withValueBackReference(Data.RAW_CONTACT_ID, rawContactOpIndex);
        }
        return b.withValue(Data.MIMETYPE, mimeType);
    }
}
