/*
 * Binds the GOTO_SCREEN global property to the key "screen" through SetPropertyAction.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;

public class GotoScreenProperty extends SetPropertyAction {

    public GotoScreenProperty() {
        super(Controller.GlobalProperty.GOTO_SCREEN, "screen");
    }
}
