/*
 * Shows a folder list from which the user picks a destination folder. It drives a FoldersPresenter
 * by sending intents through one PublishSubject and draws each state the presenter emits. In
 * onStart a fresh subject is created. Breadcrumb clicks, folder taps, the create-folder dialog and
 * back navigation all push intents into it, and the presenter is bound to it with LoadRoot as the
 * opening intent. States are deduplicated and rendered on the main thread, and error effects are
 * shown as keyed messages. onStop completes the subject, so no intent may be sent between onStop
 * and the next onStart.
 */
package com.gallavio.folders.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceFactory
import app.messages.MessageResolver
import bd.com.robi.mydrive.R
import com.gallavio.android.activities.BaseFragment
import com.gallavio.androidsync.ViewIds
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.MessageHelper
import com.gallavio.client.controller.ServerCaps
import com.gallavio.folders.FileDeleteController
import com.gallavio.folders.FileDownloader
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.FolderSearch
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.ui.addtofolder.CreateFolderDialog
import com.gallavio.folders.viewmodel.FoldersPresenter
import com.gallavio.folders.viewmodel.FoldersPresenter.Effect
import com.gallavio.folders.viewmodel.FoldersPresenter.Effect.Error as ErrorEffect
import com.gallavio.folders.viewmodel.FoldersPresenter.Intent as ViewIntent
import com.gallavio.folders.viewmodel.FoldersPresenter.ViewState
import com.gallavio.util.mvi.ViewModelFactories
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject
import moe.seldato.common.view.breadcrumbs.BreadcrumbsView

class FoldersPickerFragment : BaseFragment() {

    lateinit var viewModel: FoldersPresenter
    lateinit var subject: PublishSubject<ViewIntent>
    private var breadcrumbsPresenter: BreadcrumbsPresenter? = null
    private val localization: MessageResolver = ServiceFactory.getDispatcher()

    /**
     * Turns a breadcrumb click into a navigation intent for the same folder path, so the
     * breadcrumb stream can feed the subject directly.
     */
    object EventMapper : Function<BreadcrumbsPresenter.Intent.OpenFolder, ViewIntent.NavigateToPath> {
        override fun apply(it: BreadcrumbsPresenter.Intent.OpenFolder) =
            ViewIntent.NavigateToPath(it.folderPath)
    }

    /**
     * Gives null until the presenter has a state. viewModel is assigned only in onStart, so
     * calling this earlier throws UninitializedPropertyAccessException.
     */
    fun getCurrentPath() = viewModel.state?.currentPath

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_folder_picker_fragment, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call onCreateOptionsMenu is never invoked, and the create-folder item would
        // not appear.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fra_folders_picker, container, false);
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuid_create_folder -> {
                showCreateFolderDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showCreateFolderDialog() {
        activity?.let {
            val createFolderDialog = CreateFolderDialog()
            // The entered folder becomes a CreateFolderIntent, which relies on subject having been
            // created in onStart.
            createFolderDialog.showCreateFolderDialog(it) { entry ->
                subject.onNext(ViewIntent.CreateFolderIntent(entry))
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // A new subject is needed each start, because the previous one was completed in onStop and
        // a completed subject emits nothing more.
        subject = PublishSubject.create<ViewIntent>()

        // The breadcrumbs presenter is rebuilt on every start. Only its OpenFolder intents reach
        // the subject, after EventMapper turns them into NavigateToPath.
        breadcrumbsPresenter = BreadcrumbsPresenter(requireView().findViewById(ViewIds.breadcrumbs_view), false)
        breadcrumbsPresenter?.run {
            observeIntents()
                ?.ofType(BreadcrumbsPresenter.Intent.OpenFolder::class.java)
                ?.map(EventMapper)
                ?.subscribe(subject)
        }

        // The provider calls the factory only when no FoldersPresenter is stored yet for this
        // fragment, so createViewModel does not run again on later starts.
        val factory = ViewModelFactories.createFactory {
            createViewModel()
        }

        viewModel = ViewModelProviders
            .of(this, factory)
            .get(FoldersPresenter::class.java)

        // distinctUntilChanged skips a state equal to the previous one, which avoids rebuilding
        // the adapter for no change.
        lifecycleDisposables.add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::renderViewState)
        )

        lifecycleDisposables.add(
            viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> handleEvent(event) }
        )

        // The callback starts loading by pushing LoadRoot into the same subject the presenter now
        // observes.
        viewModel.bindIntents(subject) { subject.onNext(ViewIntent.LoadRoot) }
    }

    private fun createViewModel(): FoldersPresenter {
        val folderSearch = FolderSearch.EmptyFolderSearch
        val deleteController = FileDeleteController()
        val fileDownloader = FileDownloader()
        val mediaAPI = ServiceFactory.createMediaSapi()
        val folderAPI = ServiceFactory.createFolderService()
        val serverCaps = ServerCaps.of(Controller.getInstance())

        // Every helper is created fresh here, and the network services come from ServiceFactory,
        // so each presenter gets its own repository.
        val repository =
            FoldersViewRepository(
                folderSearch,
                deleteController,
                fileDownloader,
                mediaAPI,
                folderAPI,
                serverCaps
            )
        return FoldersPresenter(repository)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout manager is set once per view, while the adapter is replaced on every render
        // that shows entries.
        requireView().findViewById<RecyclerView>(ViewIds.folders_picker_recyclerview).layoutManager =
            LinearLayoutManager(context);
    }

    /**
     * Builds a new adapter each time it is called. A tap on a folder becomes an OpenFolder intent
     * carrying its name, id and shared flag. The other click callback does nothing, and two
     * arguments are null.
     */
    private fun bindRecyclerView(files: List<FoldersViewRepository.DatedEntry>) {
        val requireContext = requireContext()
        val imageService = ServiceFactory.createImageLoader(requireContext().applicationContext)
        val provider = ServiceFactory.createImageUrlSource()
        val customization = ServiceFactory.getCustomization()
        val thumbnailLoader = ServiceFactory.createThumbnailLoader(requireContext())
        val secureLinksStatus = ServiceFactory.createSecureLinksStatus()
        val adapter = FoldersAdapter(
            files,
            requireContext,
            { _ -> },
            { folder ->
                subject.onNext(
                    ViewIntent.OpenFolder(
                        FolderPathEntry(
                            folder.name,
                            folder.folderId,
                            folder.isShared
                        )
                    )
                )
            },
            null, null, imageService, provider, customization,
            thumbnailLoader, secureLinksStatus
        )
        requireView().findViewById<RecyclerView>(ViewIds.folders_picker_recyclerview)
            .adapter = adapter
    }

    /**
     * Shows exactly one of spinner, empty message or list, checked in that order, so loading wins
     * even when entries exist. For example, a state with isLoading false, no entries and a
     * non-root path shows the folder_picker_empty_view text.
     */
    fun renderViewState(viewState: ViewState) {
        // Everything is hidden first, so only the branch taken below becomes visible.
        resetViewVisibility()
        if (viewState.isLoading) {
            requireView().findViewById<ProgressBar>(ViewIds.folders_picker_spinner)
                .visibility = View.VISIBLE
        } else if (viewState.entries.isEmpty() && viewState.currentPath.isRootFolder) {
            requireView().findViewById<TextView>(ViewIds.folders_picker_empty_view)
                .visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.folders_picker_empty_view)
                .text = getLocalizedString("folder_picker_empty_root")
        } else if (viewState.entries.isEmpty() && !viewState.currentPath.isRootFolder) {
            requireView().findViewById<TextView>(ViewIds.folders_picker_empty_view)
                .visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.folders_picker_empty_view)
                .text = getLocalizedString("folder_picker_empty_view")
        } else {
            bindRecyclerView(viewState.entries)
            requireView().findViewById<RecyclerView>(ViewIds.folders_picker_recyclerview)
                .visibility = View.VISIBLE
        }

        // The breadcrumbs are bound on every render, whatever branch was taken above.
        breadcrumbsPresenter?.bind(viewState.currentPath, false)
    }

    /**
     * The spinner, list and breadcrumbs become INVISIBLE and keep their layout space, while the
     * empty text becomes GONE and takes none.
     */
    private fun resetViewVisibility() {
        requireView().findViewById<ProgressBar>(ViewIds.folders_picker_spinner).visibility =
            View.INVISIBLE
        requireView().findViewById<RecyclerView>(ViewIds.folders_picker_recyclerview).visibility =
            View.INVISIBLE
        requireView().findViewById<TextView>(ViewIds.folders_picker_empty_view).visibility =
            View.GONE
        requireView().findViewById<BreadcrumbsView>(ViewIds.breadcrumbs_view).visibility =
            View.INVISIBLE
    }

    // Looks up a localized string and fills in the application name placeholder
    fun getLocalizedString(key: String): String {
        val rawString = localization.lookup(key)
        val appName = localization.lookup("app_name")

        // The backslash keeps Kotlin from treating this as a template, so every literal
        // ${APP_NAME} is replaced. For example, "Save to ${APP_NAME}" with app_name "Drive" gives
        // "Save to Drive".
        return rawString.replace("\${APP_NAME}", appName)
    }

    private fun handleEvent(event: Effect) {
        // Only Error effects are acted on; any other effect is ignored.
        when (event) {
            is ErrorEffect -> MessageHelper.showKeyedMessage(event.message)
            else -> {
            }
        }
    }

    /**
     * Returns true when it handled back by sending NavigateUp because the current path has a
     * parent. It returns false at a root path or before any state, leaving the host to handle
     * back.
     */
    fun onBackPressed(): Boolean {
        val currentPath = viewModel.state?.currentPath
        return if (currentPath?.hasParent() == true) {
            subject.onNext(ViewIntent.NavigateUp)
            return true
        } else false
    }

    override fun onStop() {
        super.onStop()
        // Ends the intent stream the presenter and breadcrumbs feed into; onStart builds a
        // replacement.
        subject.onComplete()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
