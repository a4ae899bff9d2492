/*
 * Screen contract for plans: toggles the plan and a progress indicator, and exposes its selection
 * controller.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.BaseSelectionController;

public interface PlanScreen extends ScreenContext {
    void setPlanEnabled(boolean enabled);

    void setProgressVisible(boolean visible);

    public abstract BaseSelectionController getController();
}
