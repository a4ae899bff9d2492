/*
 * Screen contract with a single setter for its enabled state.
 */
package com.gallavio.client.ui;

public interface SwitchScreen extends ScreenContext {

    void setEnabled(boolean enable);
}
