/*
 * Holds a count, a text and an invite array; the count and text are fixed at construction, while
 * the array is attached later through setInvites and is null until then.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus message carrying family invites.
 */
public class FamilyInvitesMessage extends BusMessage {

    private String message;
    private String[] invites;
    private int count;

    /**
     * The one-argument form stores an empty text instead of null.
     */
    public FamilyInvitesMessage(int count) {
        this(count, "");
    }

    public FamilyInvitesMessage(int count, String message) {
        this.message = message;
        this.count = count;
    }

    public void setInvites(String[] invites) {
        this.invites = invites;
    }

    public String[] getInvites() {
        return invites;
    }

    public int getCount() {
        return count;
    }

    public String getMessage()
    {
    	return message;
    }
}
