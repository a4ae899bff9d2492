package com.gallavio.ui.common

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Builds the intent that starts one screen (or receiver); subclasses add their own setters, which
 * put their values in [extras].
 */
open class IntentBuilder(private val target: Class<*>) {

    @JvmField
    protected val extras = Bundle()

    fun build(context: Context): Intent = Intent(context, target).putExtras(extras)
}
