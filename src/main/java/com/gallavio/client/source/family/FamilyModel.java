/*
 * Holds one family as plain data: its id and name, its members and its invitations, plus a shared
 * EMPTY model. Members and invites both implement FamilyEntry, so getAllEntries can return them as
 * one list, members first, with the entry type telling them apart. Equality is value-based on the
 * fields each equals method compares, and invites turn their status and expiry date into display
 * text through the core services.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Iso8601Parser;
import com.gallavio.util.StringUtils;

import app.core.common.labels.LabelOwner;

import java.util.HashMap;
import java.util.Vector;

public class FamilyModel {

    /**
     * Id and name of a family; FamilyModelMetadatas stores these and rebuilds them from its table.
     */
    public static class FamilyInfo {

        long id;
        String name;

        public FamilyInfo(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Placeholder with id -1, an empty name and no members or invites. Its vectors are ordinary
     * mutable Vectors shared by every user of EMPTY.
     */
    public static final FamilyModel EMPTY = new FamilyModel(new FamilyInfo(-1, ""), new Vector<FamilyModel.FamilyMember>(), new Vector<FamilyModel.FamilyInvite>());

    FamilyInfo info;

    /**
     * Each implementation returns one of the three constants below from getEntryType.
     */
    public interface FamilyEntry {

        static final int TYPE_MEMBER = 0;
        static final int TYPE_INVITE = 1;
        static final int TYPE_UNKNOWN = 2;

        public int getEntryType();
    }

    public static class FamilyMember extends LabelOwner implements FamilyEntry {

        /**
         * userId and itemId go to the LabelOwner constructor, which supplies the user id, names
         * and owner flag used below.
         */
        public FamilyMember(long itemId, String userId) {
            super(userId, itemId);
        }

        private String nickname;

        private String email;

        private String phoneNumber;

        @Override
        public int getEntryType() {
            return TYPE_MEMBER;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        /**
         * Compares the owner flag, user id, first and last name, nickname and email; the phone
         * number and the item id are ignored. getUserId must be non-null on this object.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FamilyMember that = (FamilyMember) o;

            if (isOwner() != that.isOwner()) return false;
            if (!getUserId().equals(that.getUserId())) return false;
            if (getFirstName() != null ? !getFirstName().equals(that.getFirstName()) : that.getFirstName() != null)
                return false;
            if (getLastName() != null ? !getLastName().equals(that.getLastName()) : that.getLastName() != null)
                return false;
            if (getNickname() != null ? !getNickname().equals(that.getNickname()) : that.getNickname() != null)
                return false;
            return getEmail() != null ? getEmail().equals(that.getEmail()) : that.getEmail() == null;
        }

        public String getEmail() {
            return email;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, with 0 for null strings, so equal members hash
            // alike.
            int result = getUserId().hashCode();
            result = 31 * result + (getFirstName() != null ? getFirstName().hashCode() : 0);
            result = 31 * result + (getLastName() != null ? getLastName().hashCode() : 0);
            result = 31 * result + (getNickname() != null ? getNickname().hashCode() : 0);
            result = 31 * result + (getEmail() != null ? getEmail().hashCode() : 0);
            result = 31 * result + (isOwner() ? 1 : 0);
            return result;
        }

        public String getNickname() {
            return nickname;
        }

        /**
         * Picks the first usable form: first and last name joined by one space, or whichever of
         * them is not blank; failing both, the nickname; then the email; otherwise an empty
         * string. Example: first name Ann with a blank last name gives Ann, while blank names with
         * nickname ann1 give ann1.
         */
        public String getDisplayName() {
            StringBuffer sb = new StringBuffer();
            if (StringUtils.isNotBlank(getFirstName())) {
                sb.append(getFirstName());
            }
            if (StringUtils.isNotBlank(getLastName())) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(getLastName());
            }
            if (sb.length() == 0 && StringUtils.isNotBlank(getNickname())) {
                sb.append(getNickname());
            }
            if (sb.length() == 0 && StringUtils.isNotBlank(getEmail())) {
                sb.append(getEmail());
            }
            return sb.toString();
        }
    }

    public static class FamilyInvite implements FamilyEntry {

        /**
         * Package-visible fields set once in the constructor.
         */
        String email;
        String status;
        long expiryDate;

        private long familyId;

        /**
         * Only status P has a label key; for any other status the lookup in getStatusText passes
         * null as the message key.
         */
        private static HashMap<String, String> createStatusLabels() {
            HashMap<String, String> m = new HashMap<String, String>();
            m.put("P", "family_invite_pending");
            return m;
        }

        private static HashMap<String, String> STATUS_LABELS =
                createStatusLabels();

        @Override
        public int getEntryType() {
            return TYPE_INVITE;
        }

        public FamilyInvite(String email, String status, long expiryDate, long familyId) {
            this.email = email;
            this.status = status;
            this.expiryDate = expiryDate;
            this.familyId = familyId;
        }

        public String getEmail() {
            return email;
        }

        public long getExpiryDate() {
            return expiryDate;
        }

        public long getFamilyId() {
            return familyId;
        }

        public String getStatus() {
            return status;
        }

        /**
         * Two invites are equal when email and status match; expiry date and family id are
         * ignored. Both email and status must be non-null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FamilyInvite that = (FamilyInvite) o;

            if (!email.equals(that.email)) return false;
            return status.equals(that.status);
        }

        public String getStatusText() {
            // Days until expiry, clamped at 0 so an invite already past expiryDate reports 0
            // rather than a negative count; this count is the variant passed along with the status
            // label.
            int daysToExpire = Math.max((int) Iso8601Parser.daysBetween(System.currentTimeMillis(), expiryDate), 0);
            return Controller.getInstance().getCoreServices().getMessageForVariant(STATUS_LABELS.get(status),
                    daysToExpire);
        }

        @Override
        public int hashCode() {
            int result = email.hashCode();
            result = 31 * result + status.hashCode();
            return result;
        }
    }

    public static class FamilyUnknownEntry implements FamilyEntry {

        @Override
        public int getEntryType() {
            return TYPE_UNKNOWN;
        }
    }

    Vector<FamilyMember> members;
    Vector<FamilyInvite> invites;

    public FamilyModel(FamilyInfo info, Vector<FamilyMember> members, Vector<FamilyInvite> invites) {
        this.info = info;
        this.members = members;
        this.invites = invites;
    }

    /**
     * New vector on each call holding all members followed by all invites; the model's own vectors
     * are not changed.
     */
    public Vector<FamilyEntry> getAllEntries() {
        Vector<FamilyEntry> rv = new Vector<FamilyEntry>();
        Vector<FamilyMember> members = getMembers();
        Vector<FamilyInvite> invites = getInvites();
        rv.addAll(members);
        rv.addAll(invites);
        return rv;
    }

    public FamilyInfo getInfo() {
        return info;
    }

    public Vector<FamilyInvite> getInvites() {
        return invites;
    }

    public Vector<FamilyMember> getMembers() {
        return members;
    }

    /**
     * Invites do not count, so a model with invites but no members still reports no members.
     */
    public boolean hasNoMembers() {
        return  ( getMembers().size() == 0 );
    }
}
