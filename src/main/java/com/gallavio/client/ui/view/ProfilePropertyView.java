/*
 * View contract for profile properties. It reads a property's value as a string, sets a property
 * to a boolean together with a message, shows progress, closes its dialog and exposes its
 * ScreenContext.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.client.ui.ScreenContext;

public interface ProfilePropertyView {

    void showProgress();

    String getProperty(ProfileProperty.Property property);

    void setProperty(ProfileProperty.Property property, boolean value, String message);

    ScreenContext getScreen();

    void dismissDialog();
}
