/*
 * Shows the list of shared folder links and routes user actions into an MVI view model. On start,
 * a fresh PublishSubject is created and the view model is fetched or built through a factory. Its
 * states and one-off effects are observed on the main thread, and the subject, fed by network
 * changes, menu actions and scrolling, is bound as its intent stream. render hides every panel,
 * then shows exactly one of the no-connection, progress, empty or list views. onResume pushes
 * Load, so it relies on onStart having created the subject; onStop completes it.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.links.FolderLinksViewModel.Effect.ShareLink as ShowShareLink
import com.gallavio.folders.links.FolderLinksViewModel.Effect.Error as ShowError
import com.gallavio.folders.links.FolderLinksViewModel.Intent2
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.di.ServiceFactory as CompositionRoot
import app.media.recycler.EndlessScrollListener
import app.messages.MessageResolver

import bd.com.robi.mydrive.R

import com.gallavio.android.activities.BaseFragment
import com.gallavio.androidsync.ViewIds
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.folders.FileDeleteController
import com.gallavio.folders.FileDownloader
import com.gallavio.folders.FolderSearch
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.links.FolderLinksViewModel
import com.gallavio.folders.securelinks.ShareHelper
import com.gallavio.network.NetworkStatusObserver
import com.gallavio.ui.common.IntentLauncher
import com.gallavio.util.mvi.ViewModelFactories

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

/**
 * UI piece that displays the shared folders.
 */
class FolderLinksFragment : BaseFragment() {

    /**
     * Assigned in onStart; reading it earlier throws because it is lateinit.
     */
    lateinit var viewModel: FolderLinksViewModel
    /**
     * Intent stream shared by the menu callback, scroll listener, network mapping and lifecycle
     * callbacks; replaced on each onStart because onStop completes the previous one.
     */
    lateinit var subject: PublishSubject<FolderLinksViewModel.Intent2>

    /**
     * Created on the first non-empty render and reused afterwards, so later lists only swap
     * entries.
     */
    private var adapter : FoldersAdapter? = null

    private val networkStatus: NetworkStatusObserver by lazy { NetworkStatusObserver.getInstance() }

    private val displayManager: ScreenNavigator by lazy { CompositionRoot.getDisplayManager() }
    private val localization: MessageResolver by lazy { CompositionRoot.getDispatcher() }
    private val navigationManager: IntentLauncher by lazy { CompositionRoot.createUiFactory() }

    /**
     * The activity is passed as a lambda, not a value, because the fragment has no activity yet
     * when this field is initialized; each menu action becomes an intent on the subject.
     */
    private val menuCallback = object : FolderEntryBaseMenuCallback(
        { requireActivity() },
        displayManager,
        localization,
        navigationManager
    ) {
        override fun trashFolder(folderId: String) {
            subject.onNext(FolderLinksViewModel.Intent2.DeleteFolder(folderId))
        }

        override fun deleteLink(folderId: String) {
            subject.onNext(FolderLinksViewModel.Intent2.DeleteLink(folderId))
        }

        override fun shareFolder(folderId: String) {
            subject.onNext(FolderLinksViewModel.Intent2.ShareFolder(folderId))
        }

        override fun renameFolder(folderId: String, name: String) {
            subject.onNext(FolderLinksViewModel.Intent2.RenameFolder(folderId, name))
        }
    }

    /**
     * A null state passes through the nullable cast, so callers must handle a view model that
     * holds no state yet.
     */
    private val viewState: FolderLinksViewModel.ViewState?
        get() = viewModel.state as FolderLinksViewModel.ViewState?

    private fun buildViewModel(): FolderLinksViewModel {
        // Called only through the factory in onStart; the provider invokes that factory only when
        // no view model is stored for this fragment, so these helpers are not rebuilt on every
        // start.
        val search = FolderSearch.EmptyFolderSearch
        val deleter = FileDeleteController()
        val downloader = FileDownloader()
        val mediaSapi = CompositionRoot.createMediaSapi()
        val folderSapi = CompositionRoot.createFolderService()
        val controller = Controller.getInstance()
        val serverCaps = ServerCaps.of(controller)
        val repository = FoldersViewRepository(
            search,
            deleter,
            downloader,
            mediaSapi,
            folderSapi,
            serverCaps
        )
        return FolderLinksViewModel(repository)
    }

    /**
     * Fills the empty panel's image, title and description once after the view is created; render
     * only toggles its visibility, so the texts are in place before any state arrives.
     */
    private fun showEmptyView() {
        val controller = Controller.getInstance()
        val coreServices = controller.coreServices

        // empty-state placeholder image
        requireView().findViewById<View>(ViewIds.folder_links_empty)
            .findViewById<ImageView>(R.id.sourceviewplaceholder_imgPlaceholder)
            .setImageResource(2131232008)

        val title = requireView().findViewById<View>(ViewIds.folder_links_empty)
            .findViewById<TextView>(R.id.sourceviewplaceholder_lblTitle)
        title.setText(coreServices.lookup("shared_folders_empty_view_title"))

        val description = requireView().findViewById<View>(ViewIds.folder_links_empty)
            .findViewById<TextView>(R.id.sourceviewplaceholder_lblPlaceholder)
        description.setText(coreServices.lookup("shared_folders_empty_view_description"))
    }

    /**
     * Reads the network status at call time, used when intents are bound to report the current
     * connection.
     */
    private fun isConnected(): Boolean {
        return networkStatus.currentStatus.isConnected
    }

    /**
     * Shows a generic localized toast, and only when the view model already holds a state.
     */
    private fun showError(message: String) {
        viewState?.let {
            it.isConnected
            displayManager.showLongToast(localization.lookup("folder_something_went_wrong_please_try_again"))
        }
    }

    /**
     * Resets all four panels to GONE so render can show one without tracking what the previous
     * state displayed.
     */
    private fun hideAllViews() {
        requireView().findViewById<View>(ViewIds.folder_links_empty).visibility = View.GONE
        requireView().findViewById<RecyclerView>(ViewIds.folder_links_recyclerview).visibility =
            View.GONE
        requireView().findViewById<ProgressBar>(ViewIds.folder_links_progress).visibility =
            View.GONE
        requireView().findViewById<View>(ViewIds.folder_links_no_connection).visibility =
            View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        val root = inflater.inflate(R.layout.fra_folder_links, container, false)
        return root
    }

    /**
     * Runs after onStart, so the subject exists; a load is requested on every resume, including
     * returns from other screens.
     */
    override fun onResume() {
        super.onResume()
        subject.onNext(FolderLinksViewModel.Intent2.Load)
    }

    override fun onStart() {
        super.onStart()

        // A new subject is needed because the previous one was completed in onStop, and a
        // completed subject ignores further onNext calls.
        subject = PublishSubject.create()

        val factory = ViewModelFactories.createFactory { buildViewModel() }
        // The provider keeps the view model across configuration changes, so the same instance and
        // its state can come back here.
        viewModel = ViewModelProviders.of(this, factory).get(FolderLinksViewModel::class.java)

        // distinctUntilChanged skips states equal to the previous one; observing on the main
        // thread is required because render touches views.
        lifecycleDisposables.add(
            viewModel.states.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { v -> render(v) }
        )

        // Effects are not deduplicated, so two identical errors in a row each produce a toast.
        lifecycleDisposables.add(
            viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> handleEvent(event) }
        )

        // Each network status change becomes a SetConnected intent forwarded into the subject.
        val intentCheckConnected = networkStatus.statusStream
            .map { event -> FolderLinksViewModel.Intent2.SetConnected(event.isConnected) }
        intentCheckConnected.subscribe(subject)

        // The lambda passed to bindIntents sends a ConnectionChanged intent carrying the status
        // read at that moment.
        viewModel.bindIntents(subject) {
            subject.onNext(FolderLinksViewModel.Intent2.ConnectionChanged(isConnected()))
        }

    }

    override fun onStop() {
        super.onStop()

        // Ends the intent stream for this start; onStart builds a new one.
        subject.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (requireView().findViewById<RecyclerView>(ViewIds.folder_links_recyclerview) != null) {
            val layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(ViewIds.folder_links_recyclerview)
                .layoutManager = layoutManager

            // Built with the layout manager and 20; when it reports the end of the list, LoadMore
            // is sent for the next page.
            val scrollListener = object : EndlessScrollListener(layoutManager, 20) {
                override fun onLoadMore() {
                    subject.onNext(FolderLinksViewModel.Intent2.LoadMore)
                }
            }
            view.findViewById<RecyclerView>(ViewIds.folder_links_recyclerview)
                .addOnScrollListener(scrollListener)
        }

        showEmptyView()
    }

    private fun bindRecyclerView(foldersList: List<FoldersViewRepository.DatedEntry>) {
        // == compares list contents, so a new but equal list also returns early; while adapter is
        // null, null == foldersList is false and the adapter gets built below.
        if (adapter?.entries == foldersList) {
            // the adapter already shows this list
            return
        }
        // Copied to a local val so the null check smart-casts the mutable property.
        val currentAdapter = adapter
        if (currentAdapter == null) {
            // Only folder taps navigate; item taps do nothing and no file actions are offered.
            adapter = FoldersAdapter(
                entries = foldersList,
                context = requireContext(),
                itemClickHandler = { },
                folderClickHandler = { navigateToFolder(it) },
                folderActions = menuCallback,
                fileActions = null,
                imageLoader = CompositionRoot.createImageLoader(requireContext()),
                imageUrlProvider = CompositionRoot.createImageUrlSource(),
                customization = CompositionRoot.getCustomization(),
                itemImageHelper = CompositionRoot.createThumbnailLoader(requireContext()),
                secureShareFolderFeatureCompat = CompositionRoot.createSecureLinksStatus()
            )

            requireView().findViewById<RecyclerView>(ViewIds.folder_links_recyclerview).adapter = adapter
        } else {
            currentAdapter.setEntries(foldersList)
        }
    }

    /**
     * Effects matching neither type are ignored.
     */
    fun handleEvent(event: FolderLinksViewModel.Effect) {
        if (event is ShowError) {
            showError(event.message)
        } else if (event is ShowShareLink) {
            // The link from the effect is shared through the hosting activity.
            ShareHelper().share(activity, event.link)
        }
    }

    /**
     * Trace: disconnected shows only the no-connection panel whatever the other flags; connected
     * and loading shows only progress; connected, idle and empty shows only the empty panel.
     */
    fun render(viewState: FolderLinksViewModel.ViewState) {
        hideAllViews()

        if (!viewState.isConnected) {
            requireView().findViewById<View>(ViewIds.folder_links_no_connection).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(ViewIds.folder_links_progress).visibility =
                if (viewState.isLoading) View.VISIBLE else View.GONE
            if (viewState.isLoading) {
                // don't allow the UI to load remaining stuff, keep loading
            } else {
                if (viewState.sharedFolders.isEmpty()) {
                    requireView().findViewById<View>(ViewIds.folder_links_empty).visibility =
                        View.VISIBLE
                } else {
                    bindRecyclerView(viewState.sharedFolders)
                    requireView().findViewById<RecyclerView>(ViewIds.folder_links_recyclerview).visibility =
                        View.VISIBLE
                }
            }
        }
    }

    /**
     * The id is stored in a Bundle under EXTRA_FOLDER_ID before the controller's UI state is asked
     * to switch screens.
     */
    private fun navigateToFolder(item: FoldersViewRepository.FolderEntry) {
        val controller = Controller.getInstance()
        val uiState = controller.uiState
        val extras = Bundle()
        extras.putString("EXTRA_FOLDER_ID", item.folderId)
        // open the folder screen
        uiState.showScreen(Controller.ScreenID.FOLDER_SCREEN_ID, extras)
    }
}
