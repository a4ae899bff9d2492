package com.gallavio.android.controller;

import android.view.Menu;

import com.gallavio.util.bus.EventBus;

import androidx.appcompat.view.ActionMode;

/**
 * Action mode callback that posts the creation and the destruction of the action mode on the bus.
 */
public abstract class BusNotifiedActionModeCallback2 implements ActionMode.Callback {
    /**
     * Returns false, so a subclass that wants the mode created must return true itself.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Reuses a single message instance for every post.
        EventBus.getInstance().post(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.instance);
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Posts on every destroy, so listeners see one destroyed message for each created one.
        EventBus.getInstance().post(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.instance);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }
}
