/*
 * Callbacks for a family loading, the family changing, and its members or invites changing.
 */
package com.gallavio.client.controller;

public interface FamilyStateListener {
    void onFamilyLoaded();
    void onFamilyChanged();
    void onMembersChanged();
    void onInvitesChanged();
}
