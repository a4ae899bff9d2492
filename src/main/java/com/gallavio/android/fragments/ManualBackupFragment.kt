/*
 * Shows a grid of media buckets and then media items for manual backup, driven by an MVI view
 * model. User actions become Intent values pushed onto a PublishSubject. The view model answers
 * with ViewState values, drawn by renderState, and one-off Effect values, handled by handleEvent.
 * onStart creates the subject, subscribes to both streams and binds the intents, and onStop
 * completes the subject, so that pairing must stay intact. Grid columns come from the measured
 * list width after layout or from a picker dialog, and the options menu is re-inflated from a
 * stored resource id.
 */
package com.gallavio.android.fragments

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.MenuRes
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceFactory
import bd.com.robi.mydrive.R
import com.gallavio.android.AppInitializer
import com.gallavio.android.NonFatalError
import com.gallavio.android.activities.BaseFragment
import com.gallavio.android.source.media.gallery.GridSpacingDecoration
import com.gallavio.client.ui.Screen
import com.gallavio.manualbackup.ManualBackupViewModel
import com.gallavio.manualbackup.ManualBackupViewModel.Effect
import com.gallavio.manualbackup.ManualBackupViewModel.Effect.Exit
import com.gallavio.manualbackup.ManualBackupViewModel.Effect.GenericError
import com.gallavio.manualbackup.ManualBackupViewModel.Intent
import com.gallavio.manualbackup.ManualBackupViewModel.ViewState
import com.gallavio.platform.PlatformLocator
import com.gallavio.util.AppLogger
import com.gallavio.util.mvi.ViewModelFactories
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import kotlin.math.max

class ManualBackupFragment : BaseFragment(R.layout.fragment_manual_backup) {

    private val appInitializer by lazy {
        AppInitializer.getInstance()
    }
    /**
     * Lazy, so it holds whichever activity AppInitializer reports as current at first use, not at
     * each use.
     */
    private val displayManager by lazy { appInitializer.currentActivity }
    private val localization by lazy { appInitializer.localization }
    /**
     * Starts at 2, the same floor computeColumnCount applies, and is used when onViewCreated
     * builds the GridLayoutManager.
     */
    private var spanCount = 2
    /**
     * Assigned in onStart, so calling onBackPressed or a menu action before the first onStart
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var intents: PublishSubject<Intent>
    /**
     * Null means the fragment adds no menu items when onCreateOptionsMenu runs.
     */
    private var menuResId: Int? = null

    private lateinit var viewModel: ManualBackupViewModel

    /**
     * Converts the list's pixel width to dp and fits 160 dp cells, with a minimum of 2. For
     * example, 1440 px at density 2 gives 720 dp, and 720 / 160 = 4.5, truncated to 4. 1080 px at
     * density 2.625 gives about 411 dp, which yields 2.
     */
    private fun computeColumnCount(): Int {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.fragment_manual_backup_recyclerview)
        val thumbSize = 160
        // measuredWidth is 0 before the first layout pass, and the max with 2 then keeps the grid
        // at two columns.
        val width = recyclerView.measuredWidth.toFloat() / resources.displayMetrics.density

        return max((width / thumbSize).toInt(), 2)
    }

    private fun observeLayoutForColumns() {
        requireView().findViewById<RecyclerView>(R.id.fragment_manual_backup_recyclerview).viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        requireView().findViewById<RecyclerView>(R.id.fragment_manual_backup_recyclerview).viewTreeObserver
                                .removeOnGlobalLayoutListener(this)
                        setSpanCount(computeColumnCount())
                    }
                })
    }

    private fun showGenericError() {
        displayManager.showLongToast(localization.lookup("common_something_went_wrong_please_try_again"))
    }

    private fun showLayoutPicker() {
        // Maps column counts 1 to 5 to localized size labels. The dialog works by position, so
        // labels and keys must be read in the same iteration order of this one map.
        val options = hashMapOf(
                Pair(1, localization.lookup("actionbar_action_layout_huge")),
                Pair(2, localization.lookup("actionbar_action_layout_large")),
                Pair(3, localization.lookup("actionbar_action_layout_medium")),
                Pair(4, localization.lookup("actionbar_action_layout_small")),
                Pair(5, localization.lookup("actionbar_action_layout_tiny"))
        )
        PlatformLocator.getScheduler().showRadioDialog(
                payload as Screen,
                localization.lookup("actionbar_action_layout"),
                options.values.toTypedArray<CharSequence>(),
                options.keys.indexOf(spanCount),
                localization.lookup("dialog_ok"),
                { choice ->
                    setSpanCount(options.keys.elementAt(choice))
                }
        )
    }

    private fun setSpanCount(spanCount: Int) {
        this.spanCount = spanCount

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.fragment_manual_backup_recyclerview)
        // A safe cast, so the stored count is still updated if the list has no grid manager, but
        // the grid itself changes only when it does.
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager
        layoutManager?.spanCount = spanCount
        // Rebinds every visible cell so the items are laid out again at the new width.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun setMenuResId(@MenuRes menuResId: Int?) {
        this.menuResId = menuResId
        // Triggers onCreateOptionsMenu, which inflates whatever menuResId now holds.
        requireActivity().invalidateOptionsMenu()
    }

    private fun setActionBarTitle(title: String) {
        requireActivity().title = title
    }

    /**
     * With nothing selected it shows a prompt. Otherwise it shows a count-based variant, for
     * example "3" for three selected items.
     */
    private fun selectionTitle(state: ViewState.ShowItems): String {
        return if (state.selected.isEmpty())
            localization.lookup("actionbar_select_items")
        else
            localization.getMessageForVariant("actionbar_items_selected", state.selected.size)
    }

    private fun bucketsTitle(state: ViewState.ShowBuckets): String {
        return localization.lookup("actionbar_select_items")
    }

    @MenuRes
    private fun bucketsMenuResId(state: ViewState.ShowBuckets): Int {
        return R.menu.menu_manual_backup_buckets
    }

    @MenuRes
    private fun selectionMenuResId(state: ViewState.ShowItems): Int {
        // Checked in order: an empty selection wins first, so no items and no selection give the
        // no-selection menu. Three selected out of three gives the all-selected menu, and two out
        // of three gives the partial one.
        return if (state.selected.isEmpty())
            R.menu.menu_manual_backup_no_items_selected
        else if (state.selected.size == state.items.size)
            R.menu.menu_manual_backup_all_items_selected
        else
            R.menu.menu_manual_backup_items_selected
    }

    private fun renderState(state: ViewState) {
        when (state) {
            is ViewState.Initial -> {
                requireView().findViewById<ProgressBar>(R.id.fragment_manual_backup_spinner).visibility = View.VISIBLE
                // INVISIBLE keeps the list's space in the layout, unlike GONE. The Initial state
                // also leaves the action bar title as it was.
                requireView().findViewById<RecyclerView>(R.id.fragment_manual_backup_recyclerview).visibility = View.INVISIBLE
                setMenuResId(null)
                requireView().findViewById<TextView>(R.id.fragment_manual_backup_hint).text = ""
            }
            is ViewState.ShowBuckets -> {
                requireView().findViewById<ProgressBar>(R.id.fragment_manual_backup_spinner).visibility = View.INVISIBLE
                requireView().findViewById<RecyclerView>(R.id.fragment_manual_backup_recyclerview).apply {
                    visibility = View.VISIBLE
                    // A new BucketAdapter replaces any current adapter on every bucket state.
                    // Clicks are forwarded as intents and are not handled here.
                    adapter = BucketAdapter(requireContext(), state.buckets) {
                        intents.onNext(Intent.BucketClicked(it))
                    }
                }
                setActionBarTitle(bucketsTitle(state))
                setMenuResId(bucketsMenuResId(state))
                requireView().findViewById<TextView>(R.id.fragment_manual_backup_hint).text = localization.lookup("folder_view_hint_message")
            }
            is ViewState.ShowItems -> {
                requireView().findViewById<ProgressBar>(R.id.fragment_manual_backup_spinner).visibility = View.INVISIBLE
                requireView().findViewById<RecyclerView>(R.id.fragment_manual_backup_recyclerview)
                        .apply {
                            visibility = View.VISIBLE

                            val adapter = adapter
                            // An existing item adapter is reused and only given the new items and
                            // selection. A new one is built when the current adapter is a
                            // BucketAdapter or absent.
                            if (adapter is ManualBackupAdapter) {
                                adapter.setItems(state.items, state.selected)
                            } else {
                                this.adapter = ManualBackupAdapter(
                                        requireContext(),
                                        state.items,
                                        state.selected
                                ) {
                                    intents.onNext(Intent.ItemClicked(it))
                                }
                            }
                        }
                setActionBarTitle(selectionTitle(state))
                setMenuResId(selectionMenuResId(state))
                requireView().findViewById<TextView>(R.id.fragment_manual_backup_hint).text = localization.lookup("upload_hint_message")
            }
        }
    }

    private fun handleEvent(event: Effect) = when (event) {
        is Exit -> {
            // Does nothing when no AppCompat activity is attached. Otherwise it returns a result
            // to the caller and closes the activity.
            appCompatActivity?.let {
                // The uploaded count is sent as an extra only when positive, so zero uploads are
                // reported as RESULT_CANCELED.
                if (event.uploadedItemsCount > 0) {
                    val data = android.content.Intent()
                    data.putExtra("RESULT_UPLOADED_ITEMS_COUNT", event.uploadedItemsCount)
                    it.setResult(Activity.RESULT_OK, data)
                } else {
                    it.setResult(Activity.RESULT_CANCELED)
                }
                it.finish()
            }
        }
        is GenericError -> {
            // Shows the user a toast and also logs and reports the throwable as a non-fatal error.
            showGenericError()
            AppLogger.error("ManualBackupFragment", { "Error!" }, event.throwable)
            NonFatalError.create("ManualBackupFragment")
                .onError(event.throwable)
        }
    }

    /**
     * Does not finish the activity itself. The view model decides, and leaving happens only
     * through an Exit effect.
     */
    fun onBackPressed() {
        intents.onNext(Intent.BackClicked)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recompute the column count once the list has been laid out with its new size.
        observeLayoutForColumns()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called on this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menuResId?.let {
            inflater.inflate(it, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_manual_backup_layout -> showLayoutPicker()
            R.id.menu_manual_backup_select_all -> intents.onNext(Intent.SelectAllClicked)
            R.id.menu_manual_backup_select_none -> intents.onNext(Intent.SelectNoneClicked)
            R.id.menu_manual_backup_upload -> {
                intents.onNext(Intent.UploadClicked)
            }
            else -> {
                // Unknown ids return false so other handlers can process them.
                return false
            }
        }
        return true
    }

    override fun onStart() {
        super.onStart()

        // A fresh subject is needed on every start because the previous one was completed in
        // onStop and cannot emit again.
        intents = PublishSubject.create()
        // The provider keeps one view model per fragment scope, so the factory lambda runs only
        // when none is stored yet.
        viewModel = ViewModelProviders.of(this, ViewModelFactories.createFactory {
            ServiceFactory.createManualBackupViewModel(requireContext())
        }).get(ManualBackupViewModel::class.java)

        lifecycleDisposables.add(
                viewModel.states.distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { renderState(it) },
                                ViewStateErrorHandler
                        )
        )
        lifecycleDisposables.add(
                viewModel.events
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { handleEvent(it) },
                                EventErrorHandler
                        )
        )
        // The callback sends ScreenOpened on the same subject the view model was just bound to.
        viewModel.bindIntents(intents) { intents.onNext(Intent.ScreenOpened) }
    }

    override fun onStop() {
        super.onStop()

        // Ends the intent stream the view model was bound to, so actions after this point need the
        // new subject created by the next onStart.
        intents.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.fragment_manual_backup_recyclerview).addItemDecoration(GridSpacingDecoration(resources.getDimensionPixelSize(R.dimen.thumbnail_padding_in_detailed_page)))
        // Uses the stored spanCount, which is 2 on first creation, until layout measurement
        // replaces it.
        requireView().findViewById<RecyclerView>(R.id.fragment_manual_backup_recyclerview).layoutManager = GridLayoutManager(requireContext(), spanCount)
        observeLayoutForColumns()
    }

    /**
     * Logs and reports state-stream failures. Under RxJava rules, that subscription receives no
     * more states after onError.
     */
    private object ViewStateErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            AppLogger.error(LOG_TAG, { "Error!" }, t)
            NonFatalError.create(LOG_TAG, operation = "render view state")
                .onError(t)
        }

        private const val LOG_TAG = "ManualBackupFragment"
    }

    /**
     * Same handling for the effect stream, with a different operation label in the report.
     */
    private object EventErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            AppLogger.error(LOG_TAG, { "Error!" }, t)
            NonFatalError.create(LOG_TAG, operation = "render event")
                .onError(t)
        }

        private const val LOG_TAG = "ManualBackupFragment"
    }

    companion object

}
