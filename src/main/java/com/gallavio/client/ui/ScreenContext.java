/*
 * Gives access to a screen's hosting Activity and its screen id.
 */
package com.gallavio.client.ui;

import android.app.Activity;

import com.gallavio.client.controller.Controller;

public interface ScreenContext {

    public Activity getActivity2();
    public Controller.ScreenID getScreenId();
}
