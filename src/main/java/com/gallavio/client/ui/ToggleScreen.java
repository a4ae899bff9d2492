/*
 * Screen whose visibility can be set, with a listener for toggles and authentication failures.
 */
package com.gallavio.client.ui;

public interface ToggleScreen extends ScreenContext {

    void setVisible(boolean visible);

    public interface ToggleScreenListener {
        void onToggled();

        void onAuthenticationFailed();
    }
}
