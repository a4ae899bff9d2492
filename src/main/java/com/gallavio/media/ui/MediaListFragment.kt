/*
 * Shows a list of media items in a RecyclerView, driven by an ItemListStore. onCreateView reads
 * the loader info and screen options from the fragment arguments, and onViewCreated sets up the
 * list. onStart gets the store through the view-model provider, renders its states and effects on
 * the main thread, and binds a fresh PublishSubject of intents to it that starts with a get-items
 * request; onStop completes that subject. Each state first hides both the list and the progress
 * bar, then shows one of them. The adapter is built once and afterwards only receives changed item
 * lists.
 */
package com.gallavio.media.ui

import app.itemlist.ItemListStore.Effect.Error as ErrorEffect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceFactory as CompositionRoot
import app.media2.ThumbnailLoader
import app.core.di.ui.ViewHelper
import app.itemlist.ItemListStore
import app.itemlist.ItemListStore.Effect
import app.itemlist.ItemListStore.Intent as Intent2
import app.itemlist.ItemListStore.ViewState
import bd.com.robi.mydrive.R
import com.gallavio.android.activities.BaseFragment
import com.gallavio.android.source.media.gallery.DividerDecoration
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.media.loader.ItemsLoaderFactory
import com.gallavio.media.loader.ItemsLoaderInfo
import com.gallavio.media.ui.MediaListScreen.MediaListScreenOptions
import com.gallavio.ui.common.ItemPlayer2
import com.gallavio.util.mvi.ViewModelFactories
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

/**
 * Fragment to list media items.
 */
class MediaListFragment : BaseFragment() {

    /**
     * Set in onCreateView, which runs before onStart, where the store factory uses it to build the
     * loader.
     */
    private lateinit var itemsLoaderInfo: ItemsLoaderInfo
    private lateinit var screenOptions: MediaListScreen.MediaListScreenOptions
    /**
     * Recreated in every onStart and completed in onStop, so each start binds a new intent stream
     * to the store.
     */
    private lateinit var subject: PublishSubject<Intent2>
    private lateinit var viewModel: ItemListStore
    /**
     * Stays null until the first non-loading state arrives while a context is attached, then is
     * reused.
     */
    private var adapter: MediaItemAdapter? = null

    /**
     * Resolved on first use of displayManager, which happens only when an error toast is shown.
     */
    private val displayManagerLazy = lazy { CompositionRoot.getDisplayManager() }
    private val displayManager: ScreenNavigator by displayManagerLazy

    /**
     * Built with the fragment's context on first use, which is when the adapter is first created.
     */
    private val itemImageHelperLazy = lazy { CompositionRoot.createThumbnailLoader(context) }
    private val itemImageHelper: ThumbnailLoader by itemImageHelperLazy

    /**
     * The click lambda is the only reader, so the player is first created when an item is tapped.
     */
    private val itemPlayerLazy = lazy { CompositionRoot.createItemPlayer() }
    private val itemPlayer: ItemPlayer2 by itemPlayerLazy

    /**
     * Initialize the recylcer view to display the list of items.
     */
    private fun initRecyclerView() {
        // Runs from onViewCreated, so the view already exists; the list is laid out vertically
        // with dividers.
        ViewHelper.withView(view, R.id.media_list_recyclerview) { recyclerView: RecyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.addItemDecoration(DividerDecoration(context))
        }
    }

    /**
     * Called at the start of every render, so each state begins with both widgets hidden and
     * re-shows only what it needs.
     */
    private fun renderDefaultState() {
        ViewHelper.withView(view, R.id.media_list_recyclerview) { recyclerView: RecyclerView ->
            recyclerView.visibility = View.GONE
        }
        ViewHelper.withView(view, R.id.media_list_progress) { progress: ProgressBar ->
            progress.visibility = View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fra_media_list, container, false)
        // The null check short-circuits before requireArguments, so missing arguments and a
        // missing key both raise this RuntimeException.
        if (arguments == null || !requireArguments().containsKey(ITEMS_LOADER_EXTRA)) {
            throw RuntimeException("ItemsLoaderInfo must be present in the Fragment arguments")
        }
        itemsLoaderInfo = requireArguments()[ITEMS_LOADER_EXTRA] as ItemsLoaderInfo

        // Options are optional; without them the default gives an empty title.
        screenOptions = if (arguments == null || !requireArguments().containsKey(SCREEN_OPTIONS_EXTRA)) {
            MediaListScreenOptions.createDefault()
        } else {
            requireArguments()[SCREEN_OPTIONS_EXTRA] as MediaListScreenOptions
        }

        activity?.title = screenOptions.title

        return view
    }

    override fun onStart() {
        super.onStart()

        subject = PublishSubject.create()

        // The store is created lazily by the factory when the view model provider needs it
        val store = ViewModelFactories.createFactory {
            CompositionRoot.createItemListStore(
                ItemsLoaderFactory.createLoader(itemsLoaderInfo)
            )
        }

        // The provider calls the factory only when no ItemListStore exists for this fragment yet;
        // otherwise the existing one is returned.
        viewModel = ViewModelProviders.of(this, store).get(ItemListStore::class.java)

        // distinctUntilChanged drops a state equal to the previous one, and observeOn moves
        // rendering to the main thread because it touches views.
        this.lifecycleDisposables.add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render)
        )
        this.lifecycleDisposables.add(
            viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleEventInstance)
        )

        // The lambda pushes GetItemsIntent into the same subject the store is bound to, asking it
        // to load the items.
        viewModel.bindIntents(subject) {
            subject.onNext(Intent2.GetItemsIntent)
        }
    }

    override fun onStop() {
        super.onStop()
        // Completing the subject ends the intent stream bound in onStart; the next onStart creates
        // a new one.
        subject.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }

    /**
     * Renders the view with the given ViewState.
     *
     * @param viewState The state to render the view with.
     */
    private fun render(viewState: ViewState) {
        renderDefaultState()

        // For example, a loading state leaves the progress bar visible and the list hidden; a
        // finished state hides the progress bar and goes on to show the list.
        ViewHelper.withView(view, R.id.media_list_progress) { progress: ProgressBar ->
            progress.visibility = if (viewState.isLoading) View.VISIBLE else View.GONE
        }

        if (viewState.isLoading) return

        handleRecyclerView(viewState)
    }

    /**
     * Handles an event.
     *
     * @param event the event to be handled.
     */
    private fun handleEventInstance(event: Effect) {
        // Only Error effects are handled; any other effect is ignored.
        when (event) {
            is ErrorEffect -> showError(event.error)
        }
    }

    /**
     * Shows the generic message error.
     */
    private fun showError(e: Throwable) {
        // A fixed message is shown; the throwable's details are not used.
        val message = resources.getString(R.string.media_list_something_went_wrong_please_try_again)
        displayManager.showLongToast(message)
    }

    /**
     * Updates the list of items.
     *
     * @param viewState the view state to be render.
     */
    private fun handleRecyclerView(viewState: ViewState) {
        ViewHelper.withView(view, R.id.media_list_recyclerview) { recyclerView: RecyclerView ->
            recyclerView.visibility = View.VISIBLE
        }

        // With no adapter yet the left side is null, so for a non-null list creation goes ahead;
        // an equal list skips all adapter work.
        if ((adapter?.items == viewState.items)) return

        // Without an attached context nothing is built, and a later state retries.
        context?.let { context ->
            if (adapter == null) {
                // The click callback plays the tapped item through itemPlayer, passing this
                // fragment.
                adapter = MediaItemAdapter(
                    context,
                    viewState.items,
                    { item -> itemPlayer.playItem(item, fromFragment = this) },
                    itemImageHelper)
                ViewHelper.withView(view, R.id.media_list_recyclerview) { recyclerView: RecyclerView ->
                    recyclerView.adapter = adapter
                }
            } else {
                adapter?.updateItems(viewState.items)
            }
        }
    }

    companion object FragmentFactory {

        /**
         * Creates a new instance of the MediaListFragment.
         *
         * @param screenOptions the options of the screen.
         * @param itemsLoaderInfo the information to load the items.
         * @return The fragment instance
         */
        fun newInstance(screenOptions: MediaListScreenOptions, itemsLoaderInfo: ItemsLoaderInfo): MediaListFragment {
            // Both values go into the arguments as Serializable, which onCreateView reads back
            // under the same keys.
            return MediaListFragment().apply {
                arguments = Bundle().apply {
                    this.putSerializable(ITEMS_LOADER_EXTRA, itemsLoaderInfo)
                    this.putSerializable(SCREEN_OPTIONS_EXTRA, screenOptions)
                }
            }
        }
    }
}
