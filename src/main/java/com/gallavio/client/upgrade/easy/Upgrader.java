package com.gallavio.client.upgrade.easy;

/**
 * An upgrader should contain the code that needs to be run to upgrade a certain "iteration" of a
 * feature.
 * Add that code in an Upgrader and register it in
 * {@link EasyUpgradersController#registerUpgraders()}
 *
 * Registering a new {@link EasyUpgradersController.FeatureUpgrade} in the enum will take care of
 * running the code inside your Upgrader.
 */
public interface Upgrader {
    /**
     * This is where the implementation should go. return true if the upgrade completed correctly.
     */
    boolean upgrade();
}
