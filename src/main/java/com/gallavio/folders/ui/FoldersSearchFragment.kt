/*
 * Provides the in-folder search UI, wiring a SearchView to an MVI-style view model through a
 * PublishSubject of intents. On start it gets the view model, renders its distinct states and
 * failure events on the main thread, sends an initialize intent with the folder id from the
 * arguments, and feeds filtered, debounced query text into the same subject. Each rendered state
 * first hides every result-area view and then shows one of them: the pulsing searching indicator,
 * an empty-query hint, a no-results view, or a newly built results list. Stopping completes the
 * subject, so intents flow only between onStart and onStop.
 */
package com.gallavio.folders.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bd.com.robi.mydrive.R
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.android.activities.BaseFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.FeaturesHelper
import com.gallavio.client.controller.MessageHelper
import com.gallavio.client.controller.PreviewerOption
import com.gallavio.client.controller.ServerCaps
import com.gallavio.folders.FileDeleteController
import com.gallavio.folders.FileDownloader
import com.gallavio.folders.FolderSearchRepository
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.search.FoldersSearchViewModel
import com.gallavio.folders.search.FoldersSearchViewModel.Failure
import com.gallavio.folders.search.FoldersSearchViewModel.Intent as Intent2
import com.gallavio.folders.search.FoldersSearchViewModel.ViewState
import com.gallavio.util.mvi.ViewModelFactories
import app.di.ServiceFactory as CompositionRoot
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.jakewharton.rxbinding3.appcompat.queryTextChanges
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class FoldersSearchFragment : BaseFragment() {

    companion object {
        const val EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID"
    }

    private val featureHelper: FeaturesHelper by lazy { CompositionRoot.createFeaturesHelper() }

    /**
     * Assigned in onStart, so reading it before then throws.
     */
    lateinit var viewModel: FoldersSearchViewModel

    /**
     * Recreated on every onStart because onStop completes the previous subject, and a completed
     * subject emits nothing more.
     */
    lateinit var subject: PublishSubject<Intent2>

    /**
     * Built in onViewCreated, and hideSearchViews and renderViewState pause and start it, so it
     * must exist before any state is rendered.
     */
    lateinit var folderSearchingImage: ObjectAnimator

    private fun setupToolbar() {
        appCompatActivity?.let {
            it.setSupportActionBar(requireView().findViewById<Toolbar>(R.id.folders_search_toolbar))
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Assembles the repository from a search repository, delete controller, downloader, the media
     * and folder services and the server capabilities; it runs only from the view model factory,
     * so a stored view model skips it.
     */
    private fun createViewModel(): FoldersSearchViewModel {
        val searchRepository = FolderSearchRepository()
        val deleteController = FileDeleteController()
        val fileDownloader = FileDownloader()
        val mediaSapi = CompositionRoot.createMediaSapi()
        val folderSapi = CompositionRoot.createFolderService()
        val serverCaps = ServerCaps.of(Controller.getInstance())
        val repository = FoldersViewRepository(searchRepository, deleteController,
                                               fileDownloader, mediaSapi, folderSapi, serverCaps)
        return FoldersSearchViewModel(repository)
    }

    private fun hideSearchViews() {
        requireView().findViewById<RelativeLayout>(R.id.folders_searching).also{
            it.visibility = View.GONE
        }

        // Pausing stops the pulse while no search runs, and renderViewState starts it again for
        // loading states.
        folderSearchingImage.pause()

        requireView().findViewById<RecyclerView>(R.id.folders_search_recyclerview).also {
            it.visibility = View.GONE
        }

        requireView().findViewById<View>(R.id.folders_empty_search_view).also {
            it.visibility = View.GONE
        }

        requireView().findViewById<LinearLayout>(R.id.folders_empty_search_query).also {
            it.visibility = View.GONE
        }
    }

    /**
     * Builds a new adapter for each state with results instead of updating the current one; item
     * taps go to openFolder, the second callback does nothing and null is passed for the two
     * following parameters.
     */
    private fun updateResults(results: List<FoldersViewRepository.DatedEntry>) {
        val context = requireContext()
        val imageLoader = CompositionRoot.createImageLoader(context.applicationContext)
        val imageUrlProvider = CompositionRoot.createImageUrlSource()
        val customization = CompositionRoot.getCustomization()
        val thumbnailLoader = CompositionRoot.createThumbnailLoader(requireContext())
        val secureLinksPreferences = CompositionRoot.createSecureLinksStatus()
        val adapter = FoldersAdapter(results,
                                     context,
                                     { openFolder(it) },
                                     {},
                                     null,
                                     null,
                                     imageLoader,
                                     imageUrlProvider,
                                     customization,
                                     thumbnailLoader,
                                     secureLinksPreferences)
        requireView().findViewById<RecyclerView>(R.id.folders_search_recyclerview).also {
            it.adapter = adapter
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fra_folders_search, container, false)
    }

    override fun onStart() {
        super.onStart()
        subject = PublishSubject.create()
        // ViewModelProviders keeps the view model across configuration changes, so the factory
        // lambda runs only when no instance is stored for this fragment.
        viewModel = ViewModelProviders.of(this, ViewModelFactories.createFactory {
                    createViewModel() }).get(FoldersSearchViewModel::class.java)

        // distinctUntilChanged drops a state equal to the previous one, so identical consecutive
        // states neither rebuild the adapter nor restart the animation.
        lifecycleDisposables.add(viewModel.states.distinctUntilChanged()
                                                 .observeOn(AndroidSchedulers.mainThread())
                                                 .subscribe { renderViewState(it) })

        lifecycleDisposables.add(viewModel.events.observeOn(AndroidSchedulers.mainThread())
                                                 .subscribe { handleEvent(it) })

        viewModel.bindIntents(subject) {
            // The argument is required, and a missing folder id throws NullPointerException
            // through the not-null assertion.
            val folderId = requireArguments().getString(EXTRA_FOLDER_ID)!!
            subject.onNext(Intent2.InitializeIntent(folderId))
        }

        // Skipping the initial value keeps the starting empty text from firing a search, and the
        // one-second debounce sends only the last query once typing pauses; typing "report"
        // quickly sends a single SearchIntent, while "re" never passes the length filter.
        requireView().findViewById<SearchView>(R.id.folders_search_view).also {
            it.requestFocus()
            // Only empty queries or queries longer than two characters trigger a search
            it.queryTextChanges()
                    .skipInitialValue()
                    .map { it.toString() }
                    .filter { it.isEmpty() || it.length > 2 }
                    .map { Intent2.SearchIntent(it) }
                    .debounce(1L, TimeUnit.SECONDS)
                    .subscribe(subject)
        }
    }

    override fun onStop() {
        super.onStop()
        // Completing the subject ends the intent stream to the view model, and the next onStart
        // creates a new subject.
        subject.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.folders_search_recyclerview).also {
            it.layoutManager = linearLayoutManager
        }

        setupToolbar()
        // The animator has to be built here, before onStart can render states that pause or start
        // it.
        setupSearchingAnimation(view)
    }

    /**
     * Scales the searching image up to 1.5 times over one second and back over the next, repeating
     * without end because REVERSE mode alternates the direction.
     */
    private fun setupSearchingAnimation(view: View) {
        folderSearchingImage = ObjectAnimator.ofPropertyValuesHolder(
                view.findViewById<View>(R.id.folders_searching_image),
                PropertyValuesHolder.ofFloat("scaleX", 1.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1.5f))

        with(folderSearchingImage) {
            duration = 1000L
            interpolator = FastOutSlowInInterpolator()
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }
    }

    fun handleEvent(event: Failure) {
        // Only Failure.Error is handled, and its message is shown through MessageHelper.
        when (event) {
            is Failure.Error -> MessageHelper.showKeyedMessage(event.message)
        }
    }

    fun renderViewState(viewState: ViewState) {
        hideSearchViews()

        // Branch order matters: loading wins even when entries exist, then an empty list with a
        // blank query shows the hint, and an empty list with a non-blank query shows the
        // no-results view; a query of only spaces counts as blank.
        when {
            viewState.isLoading -> { requireView().findViewById<RelativeLayout>(R.id.folders_searching).also {
                                        it.visibility = View.VISIBLE
                                     }
                                     folderSearchingImage.start()
                                   }
            viewState.entries.isEmpty() && viewState.searchQuery.isBlank() ->
                           requireView().findViewById<LinearLayout>(R.id.folders_empty_search_query).also {
                               it.visibility = View.VISIBLE
                           }
            viewState.entries.isEmpty() && !viewState.searchQuery.isBlank() ->
                          requireView().findViewById<View>(R.id.folders_empty_search_view).also {
                              it.visibility = View.VISIBLE
                          }
            else -> {
                updateResults(viewState.entries)
                requireView().findViewById<RecyclerView>(R.id.folders_search_recyclerview).also {
                    it.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Hands the entry's guid and media type to the item player with default previewer options,
     * then logs an item-open analytics event.
     */
    private fun openFolder(entry: FoldersViewRepository.ItemEntry) {
        val navigationHelper = CompositionRoot.createItemPlayer()
        navigationHelper.playMedia(entry.guid, entry.mediaType, PreviewerOption(), this)
        AnalyticsRegistry.monitor.logEvent(Event.FOLDERS_ITEM_OPEN)
    }
}
