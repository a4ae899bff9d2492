/*
 * Supplies a single puzzle card to a composite browse list, or no card when the puzzle
 * customization says not to show it. The customization is created lazily on first use and is
 * shared with each view holder, which uses it to dismiss the card. Binding sets both the card and
 * its play button to open the puzzle screen and logs a show event, once per holder.
 */
package com.gallavio.android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceFactory
import app.puzzle.PuzzleCustomization
import bd.com.robi.mydrive.R
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.analytics.constants.Event
import com.gallavio.android.activities.browse.CompositeAdapter.TypedAdapter
import com.gallavio.android.activities.browse.CompositeAdapter.ViewTypeSet
import com.gallavio.client.controller.Controller

/**
 * Adapter for puzzle card view
 */
class PuzzleCardViewAdapter() : TypedAdapter<PuzzleCardViewAdapter.CardViewHolder>() {

    init {
        setHasStableIds(true)
    }

    /**
     * Being lazy, the customization is built on the first getItemCount or onCreateViewHolder call,
     * not when the adapter is constructed.
     */
    private val customization: PuzzleCustomization by lazy {
        ServiceFactory.createPuzzleCustomization(Controller.getInstance().customization)
    }

    override fun getViewTypes(): ViewTypeSet? {
        return ViewTypeSet(mapOf(CARD_TYPE_PUZZLE to ITEM_PUZZLE_VIEW_TYPE))
    }

    /**
     * The card is present only when customization allows it.
     *
     * @return 1 if card should show, 0 otherwise
     */
    override fun getItemCount(): Int = if (customization.shouldShowCard()) 1 else 0

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        // Each holder binds only once, so rebinding the same holder after scrolling or a refresh
        // keeps its listeners and logs no second show event.
        if (holder.isBound()) return

        try {
            holder.itemView.apply {
                setOnClickListener { launchPuzzleScreen() }
                findViewById<View>(R.id.puzzle_card_play_button)
                    .setOnClickListener { launchPuzzleScreen() }
            }

            AnalyticsRegistry.monitor.logEvent(Event.PUZZLE_CARD_SHOW)
        } finally {
            // Placed in finally so the holder counts as bound even if the play button lookup or
            // the logging throws; that bind is then never retried.
            holder.markBound()
        }
    }

    private fun launchPuzzleScreen() {
        AnalyticsRegistry.monitor.logEvent(Event.PUZZLE_CARD_OPEN)
        val controller = Controller.getInstance()
        controller.uiState.showScreen(Controller.ScreenID.PUZZLE_SCREEN_ID)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.vw_puzzle_card, parent, false)
        return CardViewHolder(view, customization)
    }

    /**
     * Every position maps to the single view type registered in getViewTypes.
     */
    override fun getItemViewType(position: Int): Int = ITEM_PUZZLE_VIEW_TYPE

    /**
     * View holder for puzzle card items
     *
     * @param itemView The view for this holder
     * @param customization The puzzle customization instance
     */
    class CardViewHolder(itemView: View, customization: PuzzleCustomization) : RecyclerView.ViewHolder(itemView) {
        private val customization: PuzzleCustomization
        private var bound = false

        init {
            this.customization = customization
        }

        /**
         * Logs the dismiss event and passes the dismissal to the customization; whether the card
         * then disappears depends on shouldShowCard and on the list being refreshed.
         */
        fun dismiss() {
            AnalyticsRegistry.monitor.logEvent(Event.PUZZLE_CARD_DISMISS)
            customization.dismissCard()
        }

        fun markBound() {
            bound = true
        }

        fun isBound(): Boolean = bound
    }

    companion object {
        val CARD_TYPE_PUZZLE: String = "puzzle_view_type"

        val ITEM_PUZZLE_VIEW_TYPE: Int = 12
    }
}
