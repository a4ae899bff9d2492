/*
 * Bus message carrying the family model before and after a change, so listeners can compare the
 * old and new state.
 */
package com.gallavio.client.source.family;

import com.gallavio.util.bus.BusMessage;

public class FamilyModelChangeBusMessage extends BusMessage {
    private FamilyModel oldModel;
    private FamilyModel newModel;

    public FamilyModelChangeBusMessage(FamilyModel oldModel, FamilyModel newModel) {
        this.oldModel = oldModel;
        this.newModel = newModel;
    }

    public FamilyModel getNewModel() {
        return newModel;
    }

    public FamilyModel getOldModel() {
        return oldModel;
    }
}
