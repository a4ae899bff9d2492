/*
 * Two states of the contacts sync, published through ContactsSyncStatusHolder.
 */
package com.gallavio.contacts.work;

public enum ContactsSyncStatus {
    Idle,
    Running
}
