package com.gallavio.client.ui;

import com.gallavio.client.controller.BaseSelectionController;

/**
 * Screen that shows plans chosen through a selection controller.
 */
public interface PlanScreen extends ScreenContext {
    void setEnabled(boolean enabled);

    public abstract BaseSelectionController getController();
}
