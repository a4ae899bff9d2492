/*
 * Shows at most one just-in-time tooltip per call to showTips, picked at random from the candidate
 * tips not yet marked shown, and only when the tag's last recorded timestamp is more than one day
 * away from now. The choice is worked out on an io thread from two reads of TipTooltipStore, then
 * a one-second timer hands the chosen tip to the main thread, where it is anchored to its view if
 * that view is visible. A successful display records the tag's timestamp; tips are only marked
 * shown through markTipsShown.
 */
package com.gallavio.android

import android.app.Activity
import android.view.View
import bd.com.robi.mydrive.R
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.BaseSyncSource
import com.gallavio.util.DisposableUtils
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import it.sephiroth.android.library.tooltip.Tooltip
import java.io.Serializable
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class JITTipsController {
    private val tipStore = TipTooltipStore()

    enum class TipTag : Serializable {
        SOURCEHOLDER_FRAGMENT,
        LABELS,
        FAMILY_FRAGMENT,
    }

    /**
     * messageKey is looked up in localization when the tooltip is shown, and viewId names the view
     * the tooltip anchors to.
     */
    enum class Tip(val messageKey: String, val viewId: Int) {
        SOURCEHOLDER_FRAGMENT_SHARE(
            "jit_tip_preview_share",
            R.id.menuid_fragment_share
        ),
        SOURCEHOLDER_FRAGMENT_EDIT(
            "jit_tip_preview_edit",
            R.id.menuid_fragment_edit
        ),
        SOURCEHOLDER_FRAGMENT_FAVORITE(
            "jit_tip_preview_favorite",
            R.id.menuid_fragment_mark_non_favorite
        ),
        LABELS_FRAGMENT_ADD_LABEL(
            "jit_tip_label_add_new_item",
            R.id.menuid_label_create
        ),
        FAMILY_FRAGMENT_POST_TO_FAMILY(
            "jit_tip_family_add_new_item",
            R.id.menuid_pin_to_family
        )
    }

    /**
     * Only cancels a timer that has not fired yet; a showTips whose selection is still running can
     * schedule a new one afterwards.
     */
    fun cancelPendingTooltip() {
        timerSubscription?.dispose()
    }

    @JvmOverloads
    fun showTips(
        activity: Activity,
        tipsTag: TipTag,
        vararg tipsCandidates: Tip,
        sourcePlugin: BaseSyncSource? = null
    ) {
        val tips = tipsCandidates
        // A timestamp outside the reshow interval lets all candidates through; a recent one
        // empties the Maybe, and toSingle turns that into an empty set, so nothing is shown.
        val timestamp2 = retrieveTimestamp(tipsTag)
            .filter { isExpired(it) }
            .map { tips.toSet() }
            .toSingle(HashSet())

        // Removes already shown tips from the candidates; e.g. candidates {SHARE, EDIT} with shown
        // {EDIT} leave {SHARE}.
        val timestampAndShownTipsStream = Single.zip(
            timestamp2,
            getShownTipsStream(),
            { tipsToShow, shownTips -> tipsToShow.subtract(shownTips) }
        )

        // An empty remainder ends the chain silently; otherwise one tip is chosen at random.
        timestampAndShownTipsStream
            .filter { tipsToShow -> tipsToShow.isNotEmpty() }
            .map { tipToDisplay -> tipToDisplay.random() }
            .subscribeOn(Schedulers.io())
            .subscribe(
                { tipToDisplay ->
                    scheduleTooltip(activity, tipToDisplay, sourcePlugin, tipsTag)
                },
                DisposableUtils.LOG_ERROR
            )
    }

    fun markTipsShown(vararg tips: Tip) {
        tips.forEach {
            markTipShown(it)
        }
    }

    private fun showTooltip(activity: Activity, tip: Tip, sourcePlugin: BaseSyncSource?, tipsTag: TipTag) {
        val anchor = activity.findViewById<View>(tip.viewId)

        // The anchor may be absent from this activity's layout or hidden by the time the timer
        // fires; then nothing is shown and the tag's timestamp stays unchanged, so a later call
        // can try again.
        if (anchor == null || anchor.visibility != View.VISIBLE) {
            return
        }
        // Clears any tooltip already on this activity so only the new one is visible.
        Tooltip.removeAll(activity)

        val localization = Controller.getInstance().localization
        // With a source plugin the message is looked up against that plugin's account key.
        val messageToBeShown = if (sourcePlugin != null) {
            localization.lookupKey(tip.messageKey, sourcePlugin.accountKey)
        } else {
            localization.lookup(tip.messageKey)
        }
        val newTooltip = createTooltip(anchor, messageToBeShown)

        Tooltip.make(activity, newTooltip).show()
        recordTagShown(tipsTag)
    }

    private fun scheduleTooltip(
        activity: Activity?,
        tip: Tip,
        sourcePlugin: BaseSyncSource?,
        tipsTag: TipTag
    ) {
        if (activity == null) {
            return
        }

        // The previous timer is disposed before a new one replaces it, so only the latest can
        // fire and be cancelled.
        timerSubscription?.dispose()
        timerSubscription = Observable.timer(
            SHOW_DELAY_MS.toLong(),
            TimeUnit.MILLISECONDS,
            Schedulers.io()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { showTooltip(activity, tip, sourcePlugin, tipsTag) },
                {
                    // Errors from the timer are ignored
                    DisposableUtils.LOG_ERROR
                }
            )
    }

    private fun recordTagShown(tipsTag: TipTag) {
        tipStore.recordTipTimestamp(tipsTag)
    }

    private fun retrieveTimestamp(tipsTag: TipTag): Single<Long> =
        tipStore.getTipTimestamp(tipsTag)

    private fun getShownTipsStream(): Single<HashSet<Tip>> =
        tipStore.getShownTips()

    private fun markTipShown(tip: Tip) {
        tipStore.markTipShown(tip)
    }

    /**
     * abs makes a timestamp far in the future count as expired too; e.g. one recorded 25 hours ago
     * gives 90,000,000 ms, above 86,400,000, so it is expired.
     */
    private fun isExpired(timestamp: Long): Boolean =
        abs(System.currentTimeMillis() - timestamp) > RESHOW_INTERVAL_MS

    companion object {
        private val TOOLTIP_DURATION_MS = 8 * 1000
        private val SHOW_DELAY_MS = 1 * 1000
        private val RESHOW_INTERVAL_MS = 1L * 24L * 60L * 60L * 1000L // one day

        /**
         * Static, so scheduling from any controller instance disposes another instance's pending
         * timer.
         */
        private var timerSubscription: Disposable? = null

        // Builds a tooltip for the anchor view using the given style
        @JvmStatic
        fun buildTooltipWithStyle(
            anchorView: View,
            message: String,
            style: Int
        ): Tooltip.Builder = createTooltipWithStyle(anchorView, message, style)

        private fun createTooltip(
            anchorView: View,
            message: String
        ): Tooltip.Builder = Tooltip.Builder().configureTooltip(anchorView, message)

        private fun createTooltipWithStyle(
            anchorView: View,
            message: String,
            style: Int
        ): Tooltip.Builder {
            val builder = Tooltip.Builder(style)
            return builder.configureTooltip(anchorView, message)
        }

        /**
         * The tooltip sits above the anchor and closes on any touch, which is passed through, or
         * after 8 seconds.
         */
        private fun Tooltip.Builder.configureTooltip(
            anchorView: View,
            message: String
        ): Tooltip.Builder {
            anchor(anchorView, Tooltip.Gravity.TOP)
            closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, TOOLTIP_DURATION_MS.toLong())
            withArrow(true)
            text(message)
            withOverlay(true)
            fitToScreen(true)
            withStyleId(R.style.tool_tip_balloon_layout)

            return this
        }
    }
}
