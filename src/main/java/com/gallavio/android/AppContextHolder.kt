package com.gallavio.android

import android.content.Context

/**
 * Keeps the application context for the life of the process. CustomApplication sets it first
 * thing in onCreate, before customization and platform initialization.
 */
object AppContextHolder {

    lateinit var context: Context
        private set

    fun init(context: Context) {
        // Only the application context is kept, so no Activity is retained.
        this.context = context.applicationContext ?: context
    }
}
