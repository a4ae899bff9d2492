/*
 * Bus message type signalling an action bar visibility change; it holds no state.
 */
package com.gallavio.client.ui;

import com.gallavio.util.bus.BusMessage;

public class ActionBarVisibilityChangedMessage extends BusMessage {

    public ActionBarVisibilityChangedMessage(boolean visible) {
    }

}
