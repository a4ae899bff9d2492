/*
 * Feeds FamilyItemNotifier two family change messages: one where a member joins, and one where
 * that member leaves again. It counts the calls to showNotification, which is overridden here so
 * that nothing is actually posted.
 */
package com.gallavio.client.engine;

import static org.junit.Assert.assertEquals;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The family's change: a member who joins brings the new-member notification, one who leaves does not. */
@RunWith(RobolectricTestRunner.class)
public class FamilyItemNotifierTest {

    /**
     * Builds a family with fixed info (7, "Liddells") and no invites, numbering members 1, 2, 3 in
     * the order given. Two families built from the same ids are therefore equal in every field.
     */
    private static FamilyModel family(String... userIds) {
        Vector<FamilyModel.FamilyMember> members = new Vector<>();
        for (int i = 0; i < userIds.length; i++) {
            members.add(new FamilyModel.FamilyMember(i + 1, userIds[i]));
        }
        return new FamilyModel(new FamilyModel.FamilyInfo(7, "Liddells"), members, new Vector<FamilyModel.FamilyInvite>());
    }

    @Test
    public void onlyAJoiningMemberIsNotified() {
        // A one-element array is used because the anonymous subclass can change a captured local
        // only through an effectively final reference.
        int[] shown = new int[1];
        FamilyItemNotifier notifier = new FamilyItemNotifier(Controller.getInstance()) {
            @Override
            protected void showNotification() {
                shown[0]++;
            }
        };

        notifier.onBusMessage(new FamilyModelChangeBusMessage(family("alice", "bob"), family("alice", "bob", "carol")));
        assertEquals(1, shown[0]);
        notifier.onBusMessage(new FamilyModelChangeBusMessage(family("alice", "bob", "carol"), family("alice", "bob")));
        assertEquals(1, shown[0]);
    }
}
