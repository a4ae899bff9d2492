/*
 * Base for marketing fragments. Subclasses supply prepare, cleanUp and back handling, and this
 * class logs the exit and main-action analytics events on request. It runs cleanUp each time the
 * view is destroyed.
 */
package com.gallavio.android.activities

import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.analytics.constants.Event

abstract class BaseMarketingFragment(layoutResId: Int) : BaseFragment(layoutResId) {

    fun logExit() {
        AnalyticsRegistry.monitor.logEvent(Event.MARKETING_FRAMES_EXIT)
    }

    fun logMainAction() {
        AnalyticsRegistry.monitor.logEvent(Event.MARKETING_FRAMES_MAIN_ACTION)
    }

    abstract fun prepare()

    abstract fun cleanUp()

    /**
     * Returns true when the fragment consumed the back press.
     */
    abstract fun onBackPressed(): Boolean

    override fun onDestroyView() {
        super.onDestroyView()

        cleanUp()
    }
}
