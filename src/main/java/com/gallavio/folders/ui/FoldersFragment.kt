/*
 * Shows a folder listing driven by a FoldersViewModel in an intent-and-state loop. User actions
 * become FolderEvent values pushed into the intents subject: menu items, row menus, taps, long
 * presses, breadcrumbs and network status. The view model answers with ModelState values, which
 * renderState draws, and one-off ViewEffects, which dispatchViewEffect handles. The subject is
 * created anew in every onStart and completed in onStop, so results that may arrive later go
 * through dispatchIntent, which buffers them until the next onStart. Most changing actions first
 * check the connection, and the trash and link-removal actions also ask for confirmation in a
 * two-button dialog before sending their intent.
 */
package com.gallavio.folders.ui

import activityresult.RxActivityResult
import com.gallavio.folders.ui.BreadcrumbsPresenter.Intent as Intent2
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import app.messages.MessageResolver
import app.db.SourceRegistry
import app.share.ShareLinks
import app.di.ServiceFactory
import bd.com.robi.mydrive.R
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.monitor.Flushable
import com.gallavio.android.activities.BaseFragment
import com.gallavio.client.controller.BandwidthSaverController
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.MessageHelper
import com.gallavio.client.controller.PreviewerOption
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.ui.ResumableScreen
import com.gallavio.client.ui.ScreenContext
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.client.ui.view.BackPressListener
import com.gallavio.folders.BackPressed
import com.gallavio.folders.ConnectivityChanged
import com.gallavio.folders.CurrentFolderDeleteRequested
import com.gallavio.folders.CurrentFolderLinkDeleteRequested
import com.gallavio.folders.CurrentFolderRenameRequested
import com.gallavio.folders.CurrentFolderShareRequested
import com.gallavio.folders.EnterMultiselect
import com.gallavio.folders.Exit
import com.gallavio.folders.FileDeleteController
import com.gallavio.folders.FileDeleteRequested
import com.gallavio.folders.FileDownloader
import com.gallavio.folders.FileMoveAction
import com.gallavio.folders.FileSelectionToggled
import com.gallavio.folders.FilesDownloadRequested
import com.gallavio.folders.FilesRemoved
import com.gallavio.folders.FilesSelected
import com.gallavio.folders.FolderDeleteRequested
import com.gallavio.folders.FolderEvent
import com.gallavio.folders.FolderLinkDeleteRequested
import com.gallavio.folders.FolderNameEntered
import com.gallavio.folders.FolderPath
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.FolderPathSelected
import com.gallavio.folders.FolderRenameRequested
import com.gallavio.folders.FolderSearchRepository
import com.gallavio.folders.FolderSelected
import com.gallavio.folders.FolderSelectionToggled
import com.gallavio.folders.FolderShareRequested
import com.gallavio.folders.FolderTapped
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.Refresh
import com.gallavio.folders.SelectAll
import com.gallavio.folders.SelectionDeleteRequested
import com.gallavio.folders.Start
import com.gallavio.folders.securelinks.SecureLinksStatus
import com.gallavio.folders.securelinks.ShareHelper
import com.gallavio.network.NetworkStatus
import com.gallavio.network.NetworkStatusObserver
import com.gallavio.platform.DialogManager
import com.gallavio.platform.PlatformLocator
import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.ui.common.IntentLauncher
import com.gallavio.ui.common.ItemPlayer2
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import com.gallavio.util.mvi.ViewModelFactories
import com.gallavio.folders.ui.addtofolder.AddToFolderSourcePicker
import com.gallavio.folders.ui.addtofolder.CreateFolderDialog
import com.jakewharton.rxrelay2.ReplayRelay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.ofType
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import moe.seldato.common.view.breadcrumbs.BreadcrumbsView

/**
 * The fragment also acts as the back-press handler, a resumable screen whose resume and stop hooks
 * send Start and Refresh, and a Flushable that logs the screen view.
 */
class FoldersFragment : BaseFragment(), BackPressListener, ResumableScreen, Flushable {

    companion object {
        /**
         * newInstance stores the root folder id under this key, and openRootFolder reads it back
         * to choose between FolderTapped and Start.
         */
        private const val EXTRA_ROOT_FOLDER_ID = "EXTRA_ROOT_FOLDER_ID"

        /**
         * The id goes into the arguments bundle rather than a field, so it is still there when the
         * framework recreates the fragment from its saved arguments.
         */
        fun newInstance(rootFolderId: String): FoldersFragment {
            val args = Bundle().apply {
                putString(EXTRA_ROOT_FOLDER_ID, rootFolderId)
            }
            return FoldersFragment().apply { arguments = args }
        }
    }

    /**
     * Each of these getters calls requireView and findViewById on every read. Reading one before
     * onCreateView has returned a view, or after the view is destroyed, throws
     * IllegalStateException.
     */
    private val folders_recyclerview get() = requireView().findViewById<RecyclerView>(R.id.folders_recyclerview)
    private val folders_spinner get() = requireView().findViewById<View>(R.id.folders_spinner)
    private val folders_empty_subfolder_view get() = requireView().findViewById<View>(R.id.folders_empty_subfolder_view)
    private val folders_empty_root_view get() = requireView().findViewById<View>(R.id.folders_empty_root_view)
    private val folders_no_connection_view get() = requireView().findViewById<View>(R.id.folders_no_connection_view)
    private val breadcrumbs_view get() = requireView().findViewById<BreadcrumbsView>(R.id.breadcrumbs_view)
    private val sourceviewplaceholder_lblTitle get() = requireView().findViewById<TextView>(R.id.sourceviewplaceholder_lblTitle)
    private val sourceviewplaceholder_lblPlaceholder get() = requireView().findViewById<TextView>(R.id.sourceviewplaceholder_lblPlaceholder)
    private val sourceviewplaceholder_imgPlaceholder get() = requireView().findViewById<ImageView>(R.id.sourceviewplaceholder_imgPlaceholder)

    /**
     * Replaced with a fresh PublishSubject in every onStart and completed in onStop. Reading it
     * before the first onStart throws UninitializedPropertyAccessException, which is why
     * dispatchIntent checks isInitialized. The direct onNext calls in the click handlers assume
     * the fragment has started.
     */
    lateinit var intents: PublishSubject<FolderEvent>
    /**
     * Obtained through ViewModelProviders scoped to this fragment, so later onStart calls get the
     * same instance while its store lives. createViewModel runs only when no instance exists yet.
     */
    lateinit var viewModel: FoldersViewModel
    /**
     * Stays null except while events sent without a live subject are waiting to be replayed.
     */
    private var pendingIntents: ReplayRelay<FolderEvent>? = null
    private val localization: MessageResolver by lazy { ServiceFactory.getDispatcher() }
    private val dialogManager: DialogManager by lazy { ServiceFactory.getDialogManager() }
    private val refreshablePluginManager: SourceRegistry by lazy { ServiceFactory.getSourceRegistry() }
    private val bws: BandwidthSaverController by lazy { ServiceFactory.createBandwidthSaverController() }
    /**
     * First built empty in onViewCreated. bindRecyclerView replaces it whenever the state's entry
     * list differs from the adapter's own list.
     */
    lateinit var adapter: SelectableFoldersAdapter
    /**
     * Rebuilt in each onStart around breadcrumbs_view. renderState binds the current path to it,
     * and its OpenFolder intents become FolderPathSelected events.
     */
    private var breadcrumbsController: BreadcrumbsPresenter? = null

    /**
     * Because viewModel is lateinit, this throws before the first onStart. Callers use ?. on the
     * result and treat a missing state as no parent, no selection or no current path.
     */
    private val viewModelState get() = viewModel.state
    private val networkManager = NetworkStatusObserver.getInstance()

    /**
     * Holds the last computed menu flags. updateMenuState compares against it to decide whether to
     * invalidate the menu, and onPrepareOptionsMenu reads it.
     */
    private var menuState: FolderMenuState = FolderMenuState()
    /**
     * Lazy, so it is first built on the first renderState call. Both dismissing the action mode
     * and deselecting all send Exit. The remaining buttons call the selection handlers below,
     * which act on the selected file guids only.
     */
    private val actionModeManager: FoldersActionModeManager by lazy {
        FoldersActionModeManager(
            localization,
            onActionModeDismissed = { intents.onNext(Exit) },
            onSelectAll = { intents.onNext(SelectAll) },
            onDeselectAll = { intents.onNext(Exit) },
            onShareSelected = { handleSendSelected() },
            onDeleteSelected = { handleDeleteItems() },
            onMoveSelected = { handleMoveSelected() },
            onRemoveSelected = { handleRemoveSelected() },
            onDownloadSelected = { handleDownloadSelected() }
        )
    }

    /**
     * Each action wraps the single item guid in a one-element set, so a row action takes the same
     * path as the multiselect handlers. Returning true marks the action as handled.
     */
    private val itemCallback = object : FileItemActions {
        override fun onRemoveFromFolder(item: FoldersViewRepository.ItemEntry): Boolean {
            dispatchRemoveFromFolder(setOf(item.guid))
            return true
        }

        override fun onMoveToFolder(item: FoldersViewRepository.ItemEntry): Boolean {
            selectMoveFolder(setOf(item.guid))
            return true
        }

        override fun onDeleteFile(item: FoldersViewRepository.ItemEntry): Boolean {
            confirmTrashItem(item)
            return true
        }

        override fun onDownloadFile(item: FoldersViewRepository.ItemEntry): Boolean {
            handleDownload(setOf(item.guid))
            return true
        }
    }

    private val featuresHelper by lazy { ServiceFactory.createFeaturesHelper() }
    private val customization by lazy { ServiceFactory.getCustomization() }
    private val displayManager: ScreenNavigator by lazy { ServiceFactory.getDisplayManager() }

    private val navigationManager: IntentLauncher by lazy { ServiceFactory.createUiFactory() }

    /**
     * Supplies the trash expiry day count for delete confirmations and the move and soft-delete
     * limits used by getSomethingWentWrongMessage.
     */
    private val systemInformationModel: SystemInformation by lazy { Controller.getInstance().systemInformation }

    private val secureShareFolderFeatureCompat: SecureLinksStatus by lazy { ServiceFactory.createSecureLinksStatus() }

    /**
     * The activity is passed as a lambda, so requireActivity runs only when the callback needs it
     * and not while this field is being built at construction time, before the fragment is
     * attached. Each override turns the chosen action into an intent carrying the folder id.
     */
    private val folderEntryMenuCallback = object : FolderEntryBaseMenuCallback(
        { requireActivity() },
        displayManager,
        localization,
        navigationManager
    ) {
        override fun trashFolder(folderId: String) {
            intents.onNext(FolderDeleteRequested(folderId))
        }

        override fun deleteLink(folderId: String) {
            intents.onNext(FolderLinkDeleteRequested(folderId))
        }

        override fun shareFolder(folderId: String) {
            intents.onNext(FolderShareRequested(folderId))
        }

        override fun renameFolder(folderId: String, name: String) {
            intents.onNext(FolderRenameRequested(folderId, name))
        }
    }


    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onPrepareOptionsMenu for this
     * fragment. The layout is inflated with attachToRoot false because the fragment manager adds
     * the view to the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fra_folders, container, false)
    }

    /**
     * All panes start hidden, so nothing shows until the first renderState call picks a pane.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        folders_recyclerview.layoutManager = LinearLayoutManager(context)
        bindEmptyPlaceholder()
        initRecyclerViewAdapter()
        hideAllStates()
    }

    private fun bindEmptyPlaceholder() {
        sourceviewplaceholder_lblTitle
            .setText(localization.lookup("root_folder_view_empty_page_title"))
        sourceviewplaceholder_lblPlaceholder
            .setText(localization.lookup("root_folder_view_empty_page_text"))
        sourceviewplaceholder_imgPlaceholder
            .setImageResource(R.drawable.ic_no_folder)
    }

    /**
     * This first adapter has an empty list and no-op click handlers, and is not attached to the
     * RecyclerView here. It gives bindRecyclerView a list to compare against. While the state has
     * no entries, the empty lists compare equal, so this adapter is kept and only updated. The
     * first non-empty list replaces it with an attached adapter.
     */
    private fun initRecyclerViewAdapter() {
        adapter = SelectableFoldersAdapter(
            entries = emptyList(),
            context = requireContext(),
            itemClickHandler = { /* NOP */ },
            folderClickHandler = { /* NOP */ },
            folderItemActions = folderEntryMenuCallback,
            fileItemActions = itemCallback,
            imageLoader = ServiceFactory.createImageLoader(requireContext().applicationContext),
            imageUrlProvider = ServiceFactory.createImageUrlSource(),
            customization = customization,
            itemImageHelper = ServiceFactory.createThumbnailLoader(requireContext()),
            secureShareFolderFeatureCompat = secureShareFolderFeatureCompat
        )
    }

    /**
     * Called only through the factory, when ViewModelProviders has no instance for this fragment.
     * Each call builds a fresh repository with its own search, delete and download helpers. The
     * maximum selectable item count comes from customization.
     */
    private fun createViewModel(): FoldersViewModel {
        val folderSearchRepository = FolderSearchRepository()
        val fileDeleteController = FileDeleteController()
        val fileDownloader = FileDownloader()
        val mediaSapi = ServiceFactory.createMediaSapi()
        val folderSapi = ServiceFactory.createFolderService()

        val viewRepository = FoldersViewRepository(
            folderSearchRepository,
            fileDeleteController,
            fileDownloader,
            mediaSapi,
            folderSapi,
            ServerCaps.of(Controller.getInstance())
        )
        return FoldersViewModel(viewRepository, ServiceFactory.getCustomization().getMaxSelectableItemsCount())
    }

    /**
     * The new subject is created before the view model is bound to it. Both subscriptions observe
     * on the main thread because they touch views. distinctUntilChanged skips rendering a state
     * equal to the previous one.
     */
    override fun onStart() {
        super.onStart()
        intents = PublishSubject.create()
        viewModel =
            ViewModelProviders.of(this, ViewModelFactories.createFactory { createViewModel() })
                .get(FoldersViewModel::class.java)
        lifecycleDisposables.add(
            viewModel.states.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { renderState(it) },
                    { AppLogger.error("FoldersFragment", { "Error: " }, it) }
                )
        )
        lifecycleDisposables.add(
            viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { dispatchViewEffect(it) },
                    { AppLogger.error("FoldersFragment", { "Event error: " }, it) }
                )
        )

        // openRootFolder is handed to the view model as a callback. It sends FolderTapped for a
        // root id given in the arguments, and Start otherwise.
        viewModel.bindIntents(intents) { openRootFolder() }

        // Network changes become ConnectivityChanged intents. The flag is true for any status
        // other than DISCONNECTED.
        networkManager.statusStream
            .observeOn(AndroidSchedulers.mainThread())
            .map { ConnectivityChanged(it != NetworkStatus.DISCONNECTED) }
            .subscribe(intents)

        // Only OpenFolder intents from the breadcrumbs are used. Each carries a folder path that
        // becomes a FolderPathSelected event.
        breadcrumbsController =
            BreadcrumbsPresenter(breadcrumbs_view, true)
        breadcrumbsController
            ?.observeIntents()
            ?.ofType<Intent2.OpenFolder>()
            ?.map { FolderPathSelected(it.folderPath) }
            ?.subscribe(intents)

        // This runs after bindIntents, so replayed events reach a view model that is already
        // listening. Nulling the relay afterwards means dispatchIntent calls after the next onStop
        // start a fresh buffer, which the next onStart delivers.
        pendingIntents?.subscribe(intents)
        pendingIntents = null
    }

    /**
     * With "abc" stored in the arguments, this sends FolderTapped("abc"). With no arguments, or no
     * value under the key, it sends Start.
     */
    private fun openRootFolder() {
        arguments?.getString(EXTRA_ROOT_FOLDER_ID)?.let {
            intents.onNext(FolderTapped(it))
        } ?: run {
            intents.onNext(Start)
        }

    }

    // Events go straight to a live intents subject. Those raised before onStart has created it,
    // or after onStop has completed it, are buffered in a ReplayRelay, which is created only on
    // first use. onStart subscribes intents to it and then drops it, so every buffered event is
    // replayed once into the new subject.
    private fun dispatchIntent(event: FolderEvent) {
        if (::intents.isInitialized && !intents.hasComplete()) {
            intents.onNext(event)
            return
        }
        if (pendingIntents == null) {
            pendingIntents = ReplayRelay.create()
        }
        pendingIntents?.accept(event)
    }

    /**
     * Sends Start through the current subject each time this resume hook runs.
     */
    override fun onResume2() {
        intents.onNext(Start)
    }

    /**
     * Once completed, a PublishSubject ignores further onNext calls. dispatchIntent checks
     * hasComplete for this reason, and sends its events to the buffer instead.
     */
    override fun onStop() {
        super.onStop()
        intents.onComplete()
    }

    /**
     * Sends Refresh through the intents subject when this stop hook runs.
     */
    override fun onStop2() {
        super.onStop2()
        intents.onNext(Refresh)
    }

    /**
     * invalidateOptionsMenu makes the host call onPrepareOptionsMenu, which reads menuState. The
     * comparison relies on FolderMenuState's equals, so the menu is not invalidated on renders
     * that leave the flags unchanged.
     */
    private fun updateMenuState(state: ModelState) {
        val newMenuState = computeMenuState(state)
        if (newMenuState != menuState) {
            menuState = newMenuState
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Every closure captures this state. currentPath, used by item taps, and the selection
     * predicates reflect the state the adapter was built from until bindRecyclerView updates them.
     * Item taps convert the current path guid with toLong, so that guid must be numeric or
     * NumberFormatException is thrown. In multiselect mode the row menus are null, and long
     * presses toggle selection.
     */
    private fun recreateAdapterWithNewItems(state: ModelState) {
        adapter = SelectableFoldersAdapter(
            entries = state.entries,
            context = requireContext(),
            itemClickHandler = { item ->
                openItem(item.guid, item.mediaType, state.currentPath.guid().toLong())
            },
            folderClickHandler = { folder ->
                dispatchFolderEntry(
                    FolderPathEntry(
                        folder.name,
                        folder.folderId,
                        folder.isShared
                    )
                )
            },
            folderItemActions = if (state.isMultiselectActive) null else folderEntryMenuCallback,
            fileItemActions = if (state.isMultiselectActive) null else itemCallback,
            imageLoader = ServiceFactory.createImageLoader(requireContext().applicationContext),
            imageUrlProvider = ServiceFactory.createImageUrlSource(),
            customization = customization,
            itemImageHelper = ServiceFactory.createThumbnailLoader(requireContext()),
            secureShareFolderFeatureCompat = secureShareFolderFeatureCompat,
            itemLongClickHandler = { toggleFileSelection(it) },
            folderLongClickHandler = { toggleFolderSelection(it) },
            isFileSelected = { item -> state.selectedFilesGuids.contains(item.guid) },
            isFolderSelected = { folder -> state.selectedFolderGuids.contains(folder.folderId) },
        )
        folders_recyclerview.adapter = adapter
    }

    override fun onBackPressed(): Boolean {
        return if (hasBackAction()) {
            intents.onNext(BackPressed)
            true
        } else false
    }

    // A back press is consumed, and BackPressed is sent, only when the state has a parent.
    // Otherwise false lets the host handle the back press.
    private fun hasBackAction(): Boolean = viewModelState?.hasParent ?: false

    /**
     * Success messages are shown by key. Error codes are mapped to text by showFolderError. The
     * too-many-items message is formatted with the maximum count. A link to display is handed to
     * ShareHelper together with the activity.
     */
    fun dispatchViewEffect(event: FoldersViewModel.ViewEffect) {
        when (event) {
            is FoldersViewModel.ViewEffect.SuccessEffect ->
                MessageHelper.showKeyedMessage(event.message)

            is FoldersViewModel.ViewEffect.ErrorEffect -> showFolderError(event.message)

            is FoldersViewModel.ViewEffect.TooMuchItemsEffect ->
                MessageHelper.showFormattedMessage(event.message, event.maxCount)

            is FoldersViewModel.ViewEffect.DisplayLinkEffect -> {
                val shareHelper = ShareHelper()
                shareHelper.share(activity, event.shareLink)
            }
        }
    }

    /**
     * The menu is cleared before inflating, so calling this again does not add duplicate items.
     * Without the FOLDERS_SHARE server feature, the share-link item is removed entirely; findItem
     * then returns null for it in onPrepareOptionsMenu, and the ?. skips it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        inflater.inflate(R.menu.menu_folders, menu)
        if (!canShareFolders()) {
            menu.removeItem(R.id.menuid_share_link_folder)
        }
    }

    /**
     * Both permission items open the same permissions screen. Ids not listed here go to the base
     * implementation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuid_add_to_folder -> { handleAddToFolder(); true }
            R.id.menuid_create_folder -> { handleCreateFolder(); true }
            R.id.menuid_delete_folder -> { handleDeleteFolder(); true }
            R.id.menuid_rename_folder -> { handleRenameFolder(); true }
            R.id.menuid_search -> { handleSearch(); true }
            R.id.menuid_share_link_folder -> { handleShareLink(); true }
            R.id.menuid_delete_link_folder -> { handleDeleteLinkFolder(); true }
            R.id.menuid_enter_multiselect -> { enterMultiselect(); true }
            R.id.menuid_share_link_folder_with_permissions -> { handleSharePermissions(); true }
            R.id.menuid_share_manage_link_folder_with_permissions -> { handleSharePermissions(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The two permission items split on isSharedFolder, and both also need shareLinkFolder and the
     * secure-links feature. For example, shareLinkFolder true, isSharedFolder false and the
     * feature available shows only the share item, while a shared folder shows only the manage
     * item.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.menuid_search)?.isVisible = menuState.searchFolder
        menu.findItem(R.id.menuid_create_folder)?.isVisible = menuState.createFolder
        menu.findItem(R.id.menuid_delete_folder)?.isVisible = menuState.deleteFolder
        menu.findItem(R.id.menuid_rename_folder)?.isVisible = menuState.renameFolder
        menu.findItem(R.id.menuid_enter_multiselect)?.isVisible = menuState.enterMultiselect
        menu.findItem(R.id.menuid_share_link_folder)?.isVisible = menuState.shareLinkFolder
        menu.findItem(R.id.menuid_delete_link_folder)?.isVisible = menuState.deleteLinkFolder
        menu.findItem(R.id.menuid_share_link_folder_with_permissions)?.isVisible =
            menuState.shareLinkFolder && !menuState.isSharedFolder && secureShareFolderFeatureCompat.isAvailable()
        menu.findItem(R.id.menuid_share_manage_link_folder_with_permissions)?.isVisible =
            menuState.shareLinkFolder && menuState.isSharedFolder && secureShareFolderFeatureCompat.isAvailable()
    }

    /**
     * Assumes a state with a current path exists; without one, the !! throws NullPointerException.
     * Passes the current folder guid together with true to the folder menu callback.
     */
    private fun handleSharePermissions() {
        if (!isConnectedOrToast()) return
        folderEntryMenuCallback.openLinkPermissions(viewModelState?.currentPath!!.guid(), true)
    }

    /**
     * The picker answers asynchronously and may finish after onStop, so the result goes through
     * dispatchIntent. onErrorComplete turns a picker error into an empty completion, so nothing is
     * sent. toSet drops duplicate guids.
     */
    private fun handleAddToFolder() {
        if (!isConnectedOrToast()) return

        val selectedEntriesProvider = AddToFolderSourcePicker(dialogManager, localization,refreshablePluginManager)
        selectedEntriesProvider.selectItemGuids(appCompatActivity)
            .onErrorComplete()
            .subscribeBy(
                onSuccess = { success ->
                    dispatchIntent(FilesSelected(success.toSet()))
                }
            )
    }

    /**
     * Needs an attached activity, and does nothing without one. The entered name is sent as
     * FolderNameEntered without the connection check that the other actions make.
     */
    private fun handleCreateFolder() {
        activity?.let {
            CreateFolderDialog().showCreateFolderDialog(it) { folderName ->
                intents.onNext(FolderNameEntered(folderName))
            }
        }
    }

    /**
     * The message is chosen by the trash expiry day count, converted to Int. Confirming sends
     * CurrentFolderDeleteRequested, and the null cancel action only closes the dialog.
     */
    private fun handleDeleteFolder() {
        if (!isConnectedOrToast()) return

        PlatformLocator.getDialogManager().showTwoButtonDialog(
            activity as ScreenContext,
            localization.lookup("open_item_trash_title_single_folder"),
            localization.getMessageForVariant(
                "item_trash_expire_message",
                systemInformationModel.trashExpireTimeInDays.toInt()
            ),
            localization.lookup("open_item_trash_confirm"),
            { intents.onNext(CurrentFolderDeleteRequested) },
            localization.lookup("open_item_trash_cancel"),
            null
        )
    }

    /**
     * Does nothing when there is no state or the current path has no name. The connection is
     * checked inside confirmDeleteLink before the dialog opens.
     */
    private fun handleDeleteLinkFolder() =
        viewModelState?.currentPath?.name()?.let { name ->
            confirmDeleteLink(name) { intents.onNext(CurrentFolderLinkDeleteRequested) }
        }

    private fun enterMultiselect() = intents.onNext(EnterMultiselect)

    private fun handleDeleteItems() {
        if (!isConnectedOrToast()) return

        // When no file and exactly one folder is selected, the single-folder title is used. Every
        // other combination falls back to the generic title.
        val fileCount = getSelectedFileIds()?.size ?: 0
        val folderTitle = if (fileCount == 0 && getSelectedFolderIds()?.size == 1)
            "open_item_trash_title_single_folder"
        else "open_item_trash_title"

        // The confirm action sends SelectionDeleteRequested, which carries no ids itself.
        PlatformLocator.getDialogManager().showTwoButtonDialog(
            activity as ScreenContext,
            localization.lookup(folderTitle),
            localization.getMessageForVariant(
                "item_trash_expire_message",
                systemInformationModel.trashExpireTimeInDays.toInt()
            ),
            localization.lookup("open_item_trash_confirm"),
            { intents.onNext(SelectionDeleteRequested) },
            localization.lookup("open_item_trash_cancel"),
            null
        )
    }

    /**
     * The text field is prefilled with the breadcrumbs' current path name, which may be null.
     */
    private fun handleRenameFolder() {
        if (!isConnectedOrToast()) return

        PlatformLocator.getDialogManager().showInputDialog(
            activity,
            localization.lookup("rename_folder_dialog_title"),
            breadcrumbsController?.getCurrentPath()?.name(),
            false,
            localization.lookup("rename_folder_dialog_ok"),
            {
                // Surrounding whitespace is removed, so "  Trip  " is sent as "Trip". A name of
                // only spaces becomes empty and shows a toast instead of sending an intent.
                val name = it.trim()
                if (name.isEmpty()) {
                    displayManager.showLongToast(
                        localization.lookup("rename_folder_dialog_empty_name")
                    )
                } else {
                    intents.onNext(CurrentFolderRenameRequested(name))
                }
            },
            localization.lookup("rename_folder_dialog_cancel"),
            null
        )
    }

    /**
     * Opens the folder search screen with the current folder guid under EXTRA_FOLDER_ID. Does
     * nothing when no state or current path exists.
     */
    private fun handleSearch() {
        viewModelState?.currentPath?.guid()?.let { folderId ->
            val bundle = Bundle().apply { putString("EXTRA_FOLDER_ID", folderId) }
            Controller.getInstance().uiState.showScreen(
                Controller.ScreenID.FOLDERS_SEARCH_SCREEN,
                bundle
            )
        }
    }

    private fun handleShareLink() {
        if (!isConnectedOrToast()) return

        intents.onNext(CurrentFolderShareRequested)
    }

    /**
     * Sets all five panes to GONE so renderState can switch on only the ones the state needs.
     */
    private fun hideAllStates() {
        folders_recyclerview.visibility = visibilityOf(false)
        folders_spinner.visibility = visibilityOf(false)
        folders_empty_subfolder_view.visibility = visibilityOf(false)
        folders_empty_root_view.visibility = visibilityOf(false)
        folders_no_connection_view.visibility = visibilityOf(false)
    }

    /**
     * The action mode and the menu are updated before the early return, so they also follow a
     * disconnected state. Without a connection, only the no-connection pane shows and the
     * breadcrumbs are not rebound. While loading, only the spinner shows. The else branch runs
     * only when not loading, so visibilityOf(!state.isLoading) there always gives VISIBLE. An
     * empty list shows the root or subfolder placeholder together with the empty list.
     */
    fun renderState(state: ModelState) {
        hideAllStates()

        actionModeManager.updateState(activity, state)
        updateMenuState(state)

        when {
            !state.isConnected -> {
                folders_no_connection_view.visibility = visibilityOf(true)
                return
            }

            state.isLoading -> {
                folders_spinner.visibility = visibilityOf(true)
            }

            else -> when {
                (state.entries.isNotEmpty()) -> {
                    bindRecyclerView(state)
                    folders_recyclerview.visibility = visibilityOf(!state.isLoading)
                }

                (state.entries.isEmpty()) -> {
                    if (state.currentPath.isRootFolder) {
                        folders_empty_root_view.visibility = visibilityOf(true)
                    } else {
                        folders_empty_subfolder_view.visibility = visibilityOf(true)
                    }
                    bindRecyclerView(state)
                    folders_recyclerview.visibility = visibilityOf(!state.isLoading)
                }
            }
        }

        breadcrumbsController?.bind(state.currentPath, state.isMultiselectActive)
    }

    /**
     * Lists compare element by element. An equal list keeps the adapter, hands it selection
     * predicates from the new state and redraws every row. A different list builds a new adapter,
     * so that its click closures capture the new state.
     */
    private fun bindRecyclerView(state: ModelState) {
        if (adapter.entries != state.entries) {
            recreateAdapterWithNewItems(state)
        } else {
            adapter.setSelectionMode(state.isMultiselectActive,
                foldersSelection = { folder -> state.selectedFolderGuids.contains(folder.folderId) },
                filesSelection = { file -> state.selectedFilesGuids.contains(file.guid) })
            adapter.notifyDataSetChanged()
        }
    }



    private fun getSelectedFileIds(): Set<String>? = viewModelState?.selectedFilesGuids

    private fun getSelectedFolderIds(): Set<String>? = viewModelState?.selectedFolderGuids

    private fun canShareFolders(): Boolean =
        featuresHelper.checkFeature(ServerCaps.Feature.FOLDERS_SHARE)

    /**
     * GONE rather than INVISIBLE, so hidden panes take no layout space.
     */
    fun visibilityOf(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    /**
     * In multiselect mode a tap toggles the item's selection. Otherwise the item is played with a
     * PreviewerOption built from true and the folder id, and an item-open analytics event is
     * logged.
     */
    private fun openItem(itemId: String, mediaType: String, folderId: Long) {
        if (viewModelState?.isMultiselectActive == true) {
            intents.onNext(FileSelectionToggled(itemId, mediaType))
        } else {
            itemPlayer.playMedia(itemId, mediaType, PreviewerOption(true, folderId), this)
            AnalyticsRegistry.monitor.logEvent(Event.FOLDERS_ITEM_OPEN)
        }
    }

    /**
     * Created when the fragment is constructed, unlike the lazy service fields above.
     */
    private val itemPlayer: ItemPlayer2 = ServiceFactory.createItemPlayer()


    /**
     * The arguments are positional, so their order must match FolderMenuState's constructor. Every
     * flag needs a connection. All but the fifth, the multiselect entry, also need loading to have
     * finished. The third, fourth and sixth need a non-root folder, and the last two need a shared
     * current path.
     */
    private fun computeMenuState(state: ModelState): FolderMenuState {
        return FolderMenuState(
            state.isConnected && !state.isLoading,
            state.isConnected && !state.isLoading,
            state.isConnected && !state.currentPath.isRootFolder && !state.isLoading,
            state.isConnected && !state.currentPath.isRootFolder && !state.isLoading,
            state.isConnected && !state.isMultiselectActive,
            state.isConnected && !state.isLoading && !state.currentPath.isRootFolder,
            state.isConnected && !state.isLoading && state.currentPath.isShared,
            state.isConnected && !state.isLoading && state.currentPath.isShared
        )
    }

    /**
     * Used for both a single row action and the current selection. Without a connection it returns
     * after the check and sends nothing.
     */
    private fun dispatchRemoveFromFolder(selection: Set<String>) {
        if (!isConnectedOrToast()) return

        intents.onNext(FilesRemoved(selection))
    }

    /**
     * Sent on a long press, so it toggles the file even when multiselect is not active.
     */
    private fun toggleFileSelection(data: FoldersViewRepository.ItemEntry) {
        intents.onNext(FileSelectionToggled(data.guid, data.mediaType))
    }

    // In multiselect mode, tapping a folder dispatches FolderSelectionToggled with its guid
    // instead of navigating into it.
    private fun dispatchFolderEntry(entry: FolderPathEntry) {
        if (viewModelState?.isMultiselectActive == true) {
            intents.onNext(FolderSelectionToggled(entry.guid))
        } else {
            intents.onNext(FolderSelected(entry))
        }
    }

    /**
     * Unlike a tap, which dispatchFolderEntry routes by mode, a long press always sends
     * FolderSelectionToggled.
     */
    private fun toggleFolderSelection(folder: FoldersViewRepository.FolderEntry) {
        intents.onNext(FolderSelectionToggled(folder.folderId))
    }

    /**
     * Returns the result of the navigator's connection check and passes it the no-connection text.
     * Every caller returns early on false.
     */
    private fun isConnectedOrToast() =
        displayManager.checkConnection(
            activity,
            localization.lookup("no_connection_toast")
        )

    /**
     * The escaped "\${FOLDER_NAME}" is the literal placeholder text. For example, "Remove link for
     * ${FOLDER_NAME}?" with the name "Trip" becomes "Remove link for Trip?". The dialog has no
     * title, and a null action leaves the confirm button with nothing to do.
     */
    private fun confirmDeleteLink(name: String, action: (() -> Unit)?) {
        if (!isConnectedOrToast()) return

        val message = localization.lookup("delete_folder_link_dialog_confirm_message")
            .replace("\${FOLDER_NAME}", name)
        PlatformLocator.getDialogManager().showTwoButtonDialog(
            activity as ScreenContext,
            null,
            message,
            localization.lookup("delete_folder_link_dialog_ok"),
            action,
            localization.lookup("delete_folder_link_dialog_cancel"),
            null
        )
    }

    /**
     * These three use only the selected file guids, so selected folders are ignored. Each does
     * nothing when no state exists.
     */
    private fun handleDownloadSelected() = getSelectedFileIds()?.let(::handleDownload)
    private fun handleRemoveSelected() = getSelectedFileIds()?.let(::dispatchRemoveFromFolder)
    private fun handleMoveSelected() = getSelectedFileIds()?.let(::selectMoveFolder)

    /**
     * Needs an attached context, and does nothing without one. The selected guids are handed to
     * ShareLinks as a list.
     */
    private fun handleSendSelected() {
        context?.let {
            getSelectedFileIds()?.let { selectedFile ->
                ShareLinks(
                    it,
                    Controller.getInstance()
                ).shareGuids(selectedFile.toList())
            }
        }
    }

    /**
     * Single-file delete from the row menu, which always uses the generic trash title. Confirming
     * sends FileDeleteRequested with that file's guid.
     */
    private fun confirmTrashItem(data: FoldersViewRepository.ItemEntry) {
        if (!isConnectedOrToast()) return

        PlatformLocator.getDialogManager().showTwoButtonDialog(
            activity as ScreenContext,
            localization.lookup("open_item_trash_title"),
            localization.getMessageForVariant(
                "item_trash_expire_message",
                systemInformationModel.trashExpireTimeInDays.toInt()
            ),
            localization.lookup("open_item_trash_confirm"),
            { intents.onNext(FileDeleteRequested(data.guid)) },
            localization.lookup("open_item_trash_cancel"),
            null
        )
    }

    /**
     * The picker result may come back after onStop, so the move goes through dispatchIntent. Only
     * OK results pass. The RESULT_PATH extra must hold a FolderPath, or the cast throws. The
     * selection set is captured when the picker is launched.
     */
    private fun selectMoveFolder(selection: Set<String>) {
        if (!isConnectedOrToast()) return

        // Start the Choose Folder screen
        RxActivityResult(activity as Activity)
            .start(
                createFolderPickerIntent(activity as Activity)
            )
            .filter { it.isOk }
            .map { it.data.getSerializableExtra("RESULT_PATH") as FolderPath }
            .subscribe({ path -> dispatchIntent(FileMoveAction(selection, path)) }, { DisposableUtils.LOG_ERROR })
    }

    /**
     * The title and action keys go to the picker screen as its configuration under
     * EXTRA_CONFIGURATION.
     */
    private fun createFolderPickerIntent(activity: Activity): Intent {
        val configuration = FoldersPickerScreen.FolderPickerConfiguration(
            "folder_picker_title_move",
            "folder_picker_action_move"
        )
        return Intent(activity, FoldersPickerScreen::class.java)
            .putExtra("EXTRA_CONFIGURATION", configuration)
    }

    private fun handleDownload(selection: Set<String>) {
        if (!isConnectedOrToast()) return

        // The largest of the selected file entries in the current listing is compared against the
        // limit, as the other downloads do. If none are found, the size defaults to 0, which never
        // exceeds any non-negative limit.
        val bandwidthCheckSize = viewModelState
            ?.entries
            ?.filterIsInstance<FoldersViewRepository.ItemEntry>()
            ?.filter { selection.contains(it.guid) }
            ?.maxOfOrNull { it.size } ?: 0L

        // accepts returns true when the largest selected file exceeds the given limit. For
        // example, sizes 5,000,000 and 20,000,000 against a limit of 10,000,000 give 20,000,000 >
        // 10,000,000, so true. decide sends FilesDownloadRequested with the inverse of skipCheck.
        bws.requestTransfer(
            activity as ScreenContext,
            object : BandwidthSaverController.TransferDecisionListener {
                override fun decide(skipCheck: Boolean) =
                    intents.onNext(FilesDownloadRequested(selection, !skipCheck))

                override fun accepts(maxValue: Long) = bandwidthCheckSize > maxValue
            },
            true, false, false
        )
    }

    /**
     * Shows nothing when no state exists. Three codes have their own message keys, one of them the
     * limit-aware text from getSomethingWentWrongMessage. Any other code falls back to the generic
     * try-again message.
     */
    private fun showFolderError(code: String) {
        viewModelState?.let { state ->
            val isMultiSelectionActive = state.isMultiselect
            // Error codes returned by the folders service
            val error = when (code) {
                "FOL-1015" ->
                    localization.lookup("folder_max_depth_error_message")

                "FOL-1035" ->
                    localization.lookup("folder_max_number_error_message")

                "FOL-1036" ->
                    getSomethingWentWrongMessage()

                else ->
                    localization.lookup("folder_something_went_wrong_please_try_again")
            }
            displayManager.showLongToast(error)
        }
    }

    /**
     * The limit-aware text is used only when both limits are non-zero. For example, a delete limit
     * of 500 and a move limit of 200 replace "${FOLDER_DELETE_LIMIT}" with "500" and
     * "${FOLDER_MOVE_LIMIT}" with "200". If either limit is 0, the plain text is used.
     */
    private fun getSomethingWentWrongMessage(): String {
        val limit = systemInformationModel.getFoldersMoveUpdatesLimit()
        val deleteLimit = systemInformationModel.getFoldersSoftDeleteUpdatesLimit()
        return if (limit != 0L && deleteLimit != 0L)
            localization.lookup("folder_something_went_select_less_items_with_limits")
                .replace("\${FOLDER_DELETE_LIMIT}", "$deleteLimit")
                .replace("\${FOLDER_MOVE_LIMIT}", "$limit")
        else
            localization.lookup("folder_something_went_select_less_items")
    }

    /**
     * Logs a screen view for the folders screen, with null as the last argument.
     */
    override fun flush() {
        AnalyticsRegistry.monitor.logScreen(
            appCompatActivity,
            ActivityName.FoldersScreen,
            null
        )
    }
}
