/*
 * Builds a ContactItem with one TYPE_OTHER and one TYPE_MAIN phone, turns it into a vCard and
 * parses it back. Each number must keep both its type and its position.
 */
package com.gallavio.contacts.sync;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A contact goes to the server as a vCard and comes back from it the same. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactItemTest {

    @Test
    public void anOtherNumberStaysOtherThroughTheVCard() throws Exception {
        ContactItem contact = new ContactItem();
        contact.setGivenName("Rahim");
        contact.addPhone(Phone.TYPE_OTHER, "+8801711000001");
        contact.addPhone(Phone.TYPE_MAIN, "+8801711000002");

        ContactItem back = ContactItem.fromVCard(contact.toVCard());

        // The phones come back in the order they were added, which is what lets index 0 and index
        // 1 be checked against their types.
        assertEquals(Phone.TYPE_OTHER, back.getPhones().get(0).type);
        assertEquals(Phone.TYPE_MAIN, back.getPhones().get(1).type);
    }
}
