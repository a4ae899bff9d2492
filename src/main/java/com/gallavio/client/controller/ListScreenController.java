/*
 * Label actions controller that calls onRefresh on its screen after the base refresh; the screen
 * must implement RefreshListener or the cast throws ClassCastException.
 */
package com.gallavio.client.controller;

import app.db.SourceContext;

import com.gallavio.client.ui.RefreshListener;
import com.gallavio.client.ui.ViewScreen;

public class ListScreenController extends LabelActionsController {

    public ListScreenController(Controller controller, ViewScreen view,
                                SourceContext context, long pluginId,
                                FamilyHubCallback callback) {
        super(controller, view, context, pluginId, callback);
    }

    @Override
    protected void refreshView() {
        super.refreshView();
        ((RefreshListener) this.screen).onRefresh();
    }
}
