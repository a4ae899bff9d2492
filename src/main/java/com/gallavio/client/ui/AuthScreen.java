/*
 * Sign-in contract: username and password fields, a reset, and a callback once authentication
 * succeeds.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.OnUpdateListener;

/**
 * This view represents a signin screen.
 *
 */
public interface AuthScreen extends ScreenContext, OnUpdateListener {
    void setUsername(String username);

    void setPassword(String password);

    void reset();

    void onAuthenticated();
}
