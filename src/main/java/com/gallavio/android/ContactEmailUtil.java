/*
 * Reads contact email data from the Android contacts provider. getEmailFromUri resolves one email
 * row by the id in the URI's last segment. queryContactsByName returns cursors of id, display name
 * and email, either all rows or prefix-filtered, for the suggestion adapter. queryContactFilter
 * runs the provider's email filter lookup, which getContactNameOrDefault uses through
 * getContactDisplayName to map an email to a display name. Cursors returned by the two public
 * query methods are left open for the caller to close.
 */
package com.gallavio.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.util.AppLogger;

import java.util.HashMap;

/**
 * Utility class for managing contact emails
 */
public class ContactEmailUtil {
    
    static {
        new HashMap<>();
    }
    
    /**
     * Queries the Email table for rows whose _ID equals the URI's last path segment and returns
     * the DATA column of the first row. Example: a URI ending in /42 selects _ID = 42. A missing
     * row returns null. Any exception is logged at debug level and also returns null, including
     * the one a null cursor raises at getColumnIndex. The cursor is closed in finally.
     */
    public static String getEmailFromUri(Context context, Uri uri) {
        
        Cursor cursor = null;
        String data = null;
        int columnIndex;
        
        try {
            String phoneId = uri.getLastPathSegment();
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Email._ID + "=?", new String[] { phoneId }, null);
            columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            if (cursor.moveToFirst()) {
                data = cursor.getString(columnIndex);
                AppLogger.debug("ContactUtil", "Got email: " + data);
            } else {
                AppLogger.debug("ContactUtil", "No results");
            }
        } catch (Exception e) {
            AppLogger.debug("ContactUtil", "Failed to get email data " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return data;
    }
    
    /**
     * Returns the contact name for a given email
     */
    private static String getContactDisplayName(Context context, String email) {
        String name = null;

        // Without contacts permission the method returns null and does not query.
        if(!PermissionManager.PermissionChecker.create(context).hasContactsPermission()) {
            return name;
        }

        Cursor contactLookup = queryContactFilter(context, email);
        
        if (contactLookup != null) {
            try {
                if (contactLookup.getCount() > 0) {
                    // Moves from before the first row onto the first match; the getCount check
                    // guarantees that row exists, so only the first match's name is used.
                    contactLookup.moveToNext();
                    name = contactLookup.getString(contactLookup.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                }
            } finally {
                if (contactLookup != null) {
                    contactLookup.close();
                }
            }
        }
        return name;
    }

    
    /**
     * Returns the result for searching people by name or email
     * @param context
     * @param nameContact
     */
    public static Cursor queryContactsByName(Context context, String nameContact) {
        String[] queryFields = null;
        String selectionClause = null;
        String[] selectionArguments = null;
        String dbShortOrderName = null;

        // A non-null text keeps the rows whose display name or email starts with it, using LIKE
        // with a trailing "%". Example: "ann" becomes "ann%" for both columns and matches "anna"
        // or "ann.b@x". A null text returns every email row. Both branches project _ID, display
        // name and email and sort by display name ascending.
        if (nameContact != null) {
            // The name of the contact or the email is used as a prefix filter
            queryFields = new String[] {
                    Email._ID,
                    Email.DISPLAY_NAME_PRIMARY,
                    Email.DATA
            };

            selectionClause = Email.DISPLAY_NAME_PRIMARY +
                    " LIKE ? OR " + Email.DATA + " LIKE ?";
            selectionArguments = new String[] {
                    nameContact + '%',
                    nameContact + '%'
            };

            dbShortOrderName = Email.DISPLAY_NAME_PRIMARY + " ASC";

            return context.getContentResolver().query(
                    Email.CONTENT_URI, // URI
                    queryFields, // Projection
                    selectionClause, // Selection
                    selectionArguments, // Selection Args
                    dbShortOrderName); // Sort Order

        } else {
            return context.getContentResolver().query(
                    Email.CONTENT_URI, // URI
                    new String[] {
                            Email._ID,
                            Email.DISPLAY_NAME_PRIMARY,
                            Email.DATA
                    }, // Projection
                    null, // Selection
                    null, // Selection Args
                    Email.DISPLAY_NAME_PRIMARY + " ASC"); // Sort Order
        }
    }
    
    /**
     * Searches on the content provider for a filter string
     * @param context
     * @param filter
     */
    public static Cursor queryContactFilter(Context context, String filter) {
        // The filter is URI-encoded and appended as a path segment to the email filter URI, so the
        // provider does the matching. The cursor holds the CONTACT_ID and DISPLAY_NAME columns,
        // and ContentResolver.query can return null.
        Uri baseUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(filter));
        ContentResolver cr = context.getContentResolver();
        
        return cr.query(baseUri, new String[] {
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME
        }, null, null, null);
        
    }
    
    /**
     * Returns the contact name for a given email. If not available it
     * will be set to the default value
     * @param email
     */
    public static String getContactNameOrDefault(Context context, String email, String defaultValue) {
        
        // Falls back to defaultValue both when the contacts permission is missing and when no
        // contact matches the email.
        String contactName = ContactEmailUtil.getContactDisplayName(context, email);
        
        if (contactName == null) {
            contactName = defaultValue;
        }
        
        return contactName;
    }

}
