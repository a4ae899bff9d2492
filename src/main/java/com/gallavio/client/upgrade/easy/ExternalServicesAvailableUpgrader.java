/*
 * Adds the available column through the services object and returns its boolean result unchanged.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;

public class ExternalServicesAvailableUpgrader implements Upgrader {

    @Override
    public boolean upgrade() {
        return Controller.getInstance().getServices().addAvailableColumn();
    }
}
