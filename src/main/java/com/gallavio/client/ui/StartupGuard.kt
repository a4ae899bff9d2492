package com.gallavio.client.ui

/** Touches Holder once when the interface is initialized. */
interface StartupGuard : ScreenContext {
    /**
     * Reading begin forces Holder's class to load the first time the companion is initialized.
     */
    @Suppress("unused")
    companion object { val begin: Boolean = Holder.let { true } }
    object Holder
}
