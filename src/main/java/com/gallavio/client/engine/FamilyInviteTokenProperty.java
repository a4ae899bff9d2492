/*
 * Binds the PENDING_FAMILY_INVITE_TOKEN global property to the key "familyInvite" through
 * SetPropertyAction.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;

public class FamilyInviteTokenProperty extends SetPropertyAction {

    public FamilyInviteTokenProperty() {
        super(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN, "familyInvite");
    }
}
