package com.gallavio.android.controller;

import android.view.Menu;

import com.gallavio.util.bus.EventBus;

import e.a.o.b;

/**
 * Action mode callback that posts the creation and the destruction of the action mode on the bus.
 */
public class BusNotifiedActionModeCallback2 implements b.a {
    /**
     * Returns false, so a subclass that wants the mode created must return true itself.
     */
    @Override
    public boolean a(b actionMode, Menu menu) {
        // Reuses a single message instance for every post.
        EventBus.getInstance().post(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.instance);
        return false;
    }

    @Override
    public void a(b actionMode) {
        // Posts on every destroy, so listeners see one destroyed message for each created one.
        EventBus.getInstance().post(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.instance);
    }

    @Override
    public boolean b(b actionMode, Menu menu) {
        return false;
    }
}
