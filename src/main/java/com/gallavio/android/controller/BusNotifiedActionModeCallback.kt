package com.gallavio.android.controller

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.gallavio.util.bus.BusMessage
import com.gallavio.util.bus.EventBus

/**
 * Only broadcasts action mode creation and destruction on the event bus; it adds no menu items and
 * handles no clicks.
 */
open class BusNotifiedActionModeCallback : ActionMode.Callback {

    class ActionModeCreatedBusMessage private constructor() : BusMessage() {
        companion object {
            @JvmField
            val instance = ActionModeCreatedBusMessage()
        }
    }

    class ActionModeDestroyedBusMessage private constructor() : BusMessage() {
        companion object {
            @JvmField
            val instance = ActionModeDestroyedBusMessage()
        }
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        EventBus.getInstance().post(ActionModeCreatedBusMessage.instance)
        // Returning false from onCreateActionMode aborts the action mode, but the created message
        // has already been sent.
        return false
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

    /**
     * No guard pairs this with a prior created message, so listeners may get a destroyed message
     * on its own.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        EventBus.getInstance().post(ActionModeDestroyedBusMessage.instance)
    }
}
