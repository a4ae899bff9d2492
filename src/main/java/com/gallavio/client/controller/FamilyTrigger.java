/*
 * Config action that opens the family screen, allowed only while the family plugin is ready and
 * the user has no family.
 */
package com.gallavio.client.controller;

public class FamilyTrigger extends ConfigAction {

    public FamilyTrigger(Controller controller) {
        super(controller, new ConfigAction.Callback(() -> controller.getDisplayManager().showFamilyScreen()));
    }

    @Override
    public boolean canExecute() {
        return controller.getContentStore().getFamilyPlugin().isReady() && !FamilyHelper.getInstance().hasFamily();
    }
}
