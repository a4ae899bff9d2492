package com.gallavio.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Starts the screens that an intent names, from the screen or context at hand.
 */
interface IntentLauncher {
    fun start(context: Context?, intent: Intent)

    fun startForResult(activity: Activity, intent: Intent, requestCode: Int)
}
