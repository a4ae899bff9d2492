package com.gallavio.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Starts each intent right away with the platform's calls. A context that is gone (a fragment no
 * longer attached) starts nothing.
 */
class DefaultIntentLauncher : IntentLauncher {

    override fun start(context: Context?, intent: Intent) {
        context?.startActivity(intent)
    }

    override fun startForResult(activity: Activity, intent: Intent, requestCode: Int) {
        activity.startActivityForResult(intent, requestCode)
    }
}
