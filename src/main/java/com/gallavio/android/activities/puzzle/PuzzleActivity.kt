/*
 * Runs the puzzle screen by turning the back key, toolbar items and piece swaps into PuzzleEvent
 * values on a PublishSubject that the PuzzleViewModel reads, and by drawing each state it emits.
 * The view model comes from ViewModelProviders, so it outlives the activity, while the
 * subscriptions to its states and one-off effects live in a CompositeDisposable owned by this
 * screen. render rebuilds or refreshes the grid adapter, switches between the spinner and the
 * board, and stores helpEnabled for onPrepareOptionsMenu to read. The intents subject must exist
 * before bindIntents runs or any menu or swap callback fires.
 */
package com.gallavio.android.activities.puzzle

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceFactory
import app.puzzle.PuzzleEvent
import app.puzzle.PuzzleImageLoader
import app.puzzle.PuzzleViewModel
import app.puzzle.PuzzleViewModel.Effect
import app.puzzle.PuzzleViewState
import bd.com.robi.mydrive.R
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.android.NonFatalError
import com.gallavio.android.TooltipManager
import com.gallavio.androidsync.ViewIds
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.MessageHelper
import com.gallavio.client.ui.ScreenContext
import com.gallavio.functional.ValueSupplier
import com.gallavio.ui.common.BaseActivity
import com.gallavio.util.AppLogger
import com.gallavio.util.mvi.ViewModelFactories
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import it.sephiroth.android.library.tooltip.Tooltip

class PuzzleActivity :
    BaseActivity(),
    ScreenContext,
    DragTouchListener.OnPieceSwapListener {

    /**
     * Read from resources once, on first use in createViewModel during onCreate; the grid layout
     * manager later reuses the column count.
     */
    private val rowsCount by lazy { resources.getInteger(R.integer.puzzle_rows_count) }
    private val columnsCount by lazy { resources.getInteger(R.integer.puzzle_columns_count) }

    private var adapter: PuzzlePieceAdapter? = null
    private lateinit var viewModel: PuzzleViewModel
    private val disposables = CompositeDisposable()
    private var helpEnabled = false
    private lateinit var intents: PublishSubject<PuzzleEvent>
    /**
     * Runs only when ViewModelProviders holds no stored instance, so the grid size and ratio are
     * fixed for the view model's life. The ratio is 4.0 / 3 ≈ 1.333; the Double literal matters,
     * since 4 / 3 in Int arithmetic would give 1.
     */
    private fun createViewModel() = PuzzleViewModel(
        PuzzleImageLoader(),
        rowsCount,
        columnsCount,
        // piece aspect ratio (4:3)
        4.0 / 3,
        AnalyticsRegistry.monitor
    )

    /**
     * The screen never finishes here; it only sends an event, and finish() is reached only through
     * the Exit effect in handleEvent.
     */
    override fun onBackPressed() = intents.onNext(PuzzleEvent.Redo)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_puzzle)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val bottomToolbar = findViewById<ActionMenuView>(ViewIds.bottomtoolbar)
        // The bottom bar is a standalone ActionMenuView, so its clicks do not reach
        // onOptionsItemSelected; each item gets its own listener that routes into handleMenuItem.
        menuInflater.inflate(R.menu.menu_puzzle_bottom, bottomToolbar.menu)
        for (i in 0 until bottomToolbar.menu.size()) {
            findViewById<ActionMenuView>(ViewIds.bottomtoolbar).menu.getItem(i)
                .setOnMenuItemClickListener { handleMenuItem(it) }
        }

        // A new subject is made on every onCreate and bound again below, so after a turned screen
        // the retained view model receives events from this subject.
        intents = PublishSubject.create()
        viewModel = ViewModelProviders
            .of(this, ViewModelFactories.createFactory { createViewModel() })
            .get(PuzzleViewModel::class.java)

        // distinctUntilChanged skips a state equal to the previous one, which would otherwise
        // rerun the full rebind and the celebration check. Views are touched in render, hence the
        // main thread.
        disposables.add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render, RenderErrorHandler)
        )

        disposables.add(
            viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleEvent, EventErrorHandler)
        )

        // If the view model calls this lambda, a Shuffle event is fed back through the same
        // subject as user actions.
        viewModel.bindIntents(intents) {
            intents.onNext(PuzzleEvent.Shuffle)
        }
    }

    /**
     * The view model outlives a turned screen, so this screen stops following its states and
     * events; the new screen subscribes in its own onCreate.
     */
    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_puzzle_top, menu)
        return true
    }

    /**
     * handleMenuItem returns false for unknown ids, which hands them to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        handleMenuItem(item) || super.onOptionsItemSelected(item)

    /**
     * The help item's enabled flag is taken from helpEnabled, which render sets just before
     * invalidateOptionsMenu causes this call.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        super.onPrepareOptionsMenu(menu)
        menu?.findItem(R.id.menuid_puzzle_help)?.let {
            it.isEnabled = helpEnabled
        }

        return true
    }

    /**
     * Positions are passed through unchanged as a Swap event; the view model decides what the swap
     * does.
     */
    override fun onPiecesSwapped(from: Int, to: Int) =
        intents.onNext(PuzzleEvent.Swap(from, to))

    /**
     * Each known id sends exactly one event and returns true to mark the click consumed; the home
     * arrow goes through onBackPressed, so it sends the same event as the back key.
     */
    private fun handleMenuItem(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.menuid_puzzle_share -> {
            intents.onNext(PuzzleEvent.Reset)
            true
        }
        R.id.menuid_puzzle_help -> {
            intents.onNext(PuzzleEvent.Undo)
            true
        }
        R.id.menuid_puzzle_one_more -> {
            intents.onNext(PuzzleEvent.Hint)
            true
        }
        else -> false
    }

    private fun render(state: PuzzleViewState) {
        if (state.puzzle == null) {
            // A null puzzle drops both the field and the grid's adapter and layout manager, so the
            // next non-null state builds a fresh adapter.
            adapter = null
            findViewById<RecyclerView>(ViewIds.puzzle_gridview).apply {
                layoutManager = null
                adapter = null
            }
        } else {
            if (adapter == null) {
                adapter = PuzzlePieceAdapter(
                    state.puzzle,
                        findViewById(ViewIds.puzzle_container),
                    this,
                    this
                )
                findViewById<RecyclerView>(ViewIds.puzzle_gridview).apply {
                    layoutManager = GridLayoutManager(this@PuzzleActivity, columnsCount)
                    adapter = this@PuzzleActivity.adapter
                }
            } else {
                // Later states only replace the puzzle and rebind every cell, which is what lets
                // onBindViewHolder play pending animations.
                adapter?.puzzle = state.puzzle
                adapter?.notifyDataSetChanged()
            }

            // Runs for every rendered state whose puzzle is solved, not only the first; the
            // tooltip is shown whenever playCelebration invokes the lambda.
            if (state.puzzle.isSolved) {
                PuzzleAnimations.playCelebration(
                    findViewById(ViewIds.puzzle_container),
                    findViewById(ViewIds.puzzle_celebrating)
                ) {
                    showOneMoreTooltip()
                }
            }
        }

        // The spinner and the board take opposite visibilities from isEmpty, so only one of the
        // two is shown at a time.
        findViewById<ProgressBar>(ViewIds.puzzle_spinner).visibility =
            if (state.isEmpty()) View.VISIBLE else View.INVISIBLE

        findViewById<RelativeLayout>(ViewIds.puzzle_container).visibility =
            if (!state.isEmpty()) View.VISIBLE else View.INVISIBLE

        findViewById<ActionMenuView>(ViewIds.bottomtoolbar).findViewById<View>(R.id.menuid_puzzle_share).apply {
            // Disabled while the puzzle is unsolved or missing; a null puzzle yields false.
            isEnabled = state.puzzle?.isSolved ?: false
        }

        helpEnabled = state.helpEnabled

        // helpEnabled must be assigned first, since the menu rebuild triggered here reads it.
        invalidateOptionsMenu()
    }

    private fun handleEvent(effect: PuzzleViewModel.Effect) {
        when (effect) {
            Effect.Idle -> showTooltip()
            is Effect.SendShareIntent -> startActivity(effect.intent)
            Effect.Exit -> finish()
            is Effect.GenericError -> {
                // A GenericError both tells the user through a keyed message and is logged and
                // reported as non-fatal with its throwable.
                showErrorMessage()
                AppLogger.error(TAG, LogErrorTextSupplier, effect.throwable)
                NonFatalError.create(TAG).onError(effect.throwable)
            }
            Effect.ShowCloseWarning -> showCloseWarning()
        }
    }

    private fun showCloseWarning() {
        // Keeping playing does nothing; closing sends Finish to the view model rather than
        // finishing the activity directly.
        ServiceFactory.getDialogManager().showConfirmDialog(
            this,
            null,
            getString(R.string.puzzle_close_warning_message),
            getString(R.string.puzzle_close_warning_option_keep_playing),
            NoOpRunnable,
            getString(R.string.puzzle_close_warning_option_close)
        ) {
            intents.onNext(PuzzleEvent.Finish)
        }
    }

    override fun getActivity2() = this

    override fun getScreenId() = Controller.ScreenID.PUZZLE_SCREEN_ID

    private fun showErrorMessage() {
        MessageHelper.showKeyedMessage("common_something_went_wrong_please_try_again")
    }

    private fun showTooltip() {
        TooltipManager.showTooltipWithListener(
            this, findViewById<RecyclerView>(ViewIds.puzzle_gridview),
            getString(R.string.puzzle_tooltip_new_puzzle),
            Tooltip.Gravity.BOTTOM,
            Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME
        )
    }

    private fun showOneMoreTooltip() {
        TooltipManager.showTooltipWithListener(
            this, findViewById<ActionMenuView>(ViewIds.bottomtoolbar).findViewById<View>(R.id.menuid_puzzle_one_more),
            getString(R.string.puzzle_tooltip_one_more),
            Tooltip.Gravity.TOP,
            Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME
        )
    }

    private object NoOpRunnable : Runnable {
        override fun run() = Unit
    }

    /**
     * Used as an onError consumer: after it runs, the states subscription has ended, so no further
     * renders happen until a later onCreate subscribes again.
     */
    private object RenderErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            AppLogger.error(TAG, ErrorTextSupplier, t)
            NonFatalError.create(TAG, "render view state").onError(t)
        }
    }

    /**
     * Same as for states: once it runs, effects stop being handled for this activity.
     */
    private object EventErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            AppLogger.error(TAG, EventErrorTextSupplier, t)
            NonFatalError.create(TAG, "render event").onError(t)
        }
    }

    private companion object {
        private const val TAG = "PuzzleActivity"

        private object ErrorTextSupplier : ValueSupplier<String> {
            override fun get() = "Error!"
        }

        private object EventErrorTextSupplier : ValueSupplier<String> {
            override fun get() = "Error!"
        }

        private object LogErrorTextSupplier : ValueSupplier<String> {
            override fun get() = "Error!"
        }
    }
}
