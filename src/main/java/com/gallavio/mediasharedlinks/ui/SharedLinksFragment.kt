/*
 * Shows a paged list of shared media links driven by an MVI view model. User actions, scrolling to
 * the end, resume and network changes are all sent as intents into one PublishSubject, which is
 * bound to the view model in onStart. The view model's states and one-off effects come back on the
 * main thread to render and handleEffect. render hides every panel and then turns on one of four:
 * no connection, progress, empty view or list. The subject is recreated on each start and
 * completed on stop, so intents only reach the view model between onStart and onStop.
 */
package com.gallavio.mediasharedlinks.ui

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

import app.messages.MessageResolver as LocalizedStrings
import app.sharedlinks.mvi.MediaSharedLinksViewModel
import app.sharedlinks.mvi.MediaSharedLinksViewModel.Intent as Intent2
import app.sharedlinks.mvi.MediaSharedLinksViewModel.Intent.DeleteLink
import app.sharedlinks.mvi.MediaSharedLinksViewModel.Intent.Initialize
import app.sharedlinks.mvi.MediaSharedLinksViewModel.Intent.LoadMore
import app.sharedlinks.mvi.MediaSharedLinksViewModel.Intent.NetworkStatusChanged
import app.sharedlinks.mvi.MediaSharedLinksViewModel.Intent.Refresh
import app.sharedlinks.mvi.MediaSharedLinksViewModel.Intent.ShareLink
import app.sharedlinks.mvi.MediaSharedLinksViewModel.ViewEffect
import app.sharedlinks.mvi.MediaSharedLinksViewModel.ViewState
import app.di.ServiceFactory
import app.media.recycler.EndlessScrollListener
import app.core.di.ui.ViewHelper.withView

import bd.com.robi.mydrive.R

import com.gallavio.android.activities.BaseFragment
import com.gallavio.android.source.media.gallery.DividerDecoration
import com.gallavio.client.ui.ScreenNavigator
import com.gallavio.mediasharedlinks.model.MediaSharedLink
import com.gallavio.network.NetworkStatusObserver
import com.gallavio.util.mvi.ViewModelFactories

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

class SharedLinksFragment : BaseFragment() {
    /**
     * Stays null until the first state with links reaches updateRecyclerView, and is then kept and
     * reused across later start and stop cycles.
     */
    private var adapter: MediaSharedLinksAdapter? = null

    /**
     * Reassigned in every onStart; reading it before the first onStart throws
     * UninitializedPropertyAccessException.
     */
    lateinit var subject: PublishSubject<Intent2>
    private lateinit var viewModel: MediaSharedLinksViewModel

    private val displayManager: ScreenNavigator by lazy { ServiceFactory.getDisplayManager() }
    private val localization: LocalizedStrings by lazy { ServiceFactory.getDispatcher() }
    private val networkStatus by lazy { NetworkStatusObserver.getInstance() }

    /**
     * Building this object reads displayManager and localization, so both lazy values are resolved
     * when the fragment is constructed. The activity is passed as a lambda, so it is only looked
     * up when the handler uses it.
     */
    private val callback = object : BaseSharedLinkMenuHandler(
        displayManager,
        ServiceFactory.getDialogManager(),
        localization,
        { requireActivity() }
    ) {
        // Deletion is not done here; it is sent to the view model, which reports back through
        // positionOfJustDeletedLink or an Error effect.
        override fun deleteLink(mediaSharedLinkToDelete: MediaSharedLink) {
            subject.onNext(DeleteLink(mediaSharedLinkToDelete))
        }

        override fun onShare(mediaSharedLinkToShare: MediaSharedLink) {
            subject.onNext(ShareLink(mediaSharedLinkToShare))
        }
    }

    private fun initializeEmptyView() {
        withView<ImageView>(view, R.id.sourceviewplaceholder_imgPlaceholder) {
            it.setImageResource(2131232008) // empty view placeholder image
        }

        withView<TextView>(view, R.id.sourceviewplaceholder_lblTitle) {
            it.text = resources.getString(R.string.shared_links_empty_view_title)
        }

        withView<TextView>(view, R.id.sourceviewplaceholder_lblPlaceholder) {
            it.text = resources.getString(R.string.shared_links_empty_view_description)
        }
    }

    /**
     * Only a snapshot for the Initialize intent; later changes arrive through statusStream.
     */
    private fun isNetworkConnected(): Boolean {
        return networkStatus.currentStatus.isConnected
    }

    /**
     * Resets all four panels so that render only ever has to make one of them visible.
     */
    private fun renderDefaultState() {
        withView<View>(view, R.id.shared_links_no_connection) { it.visibility = View.GONE }
        withView<View>(view, R.id.shared_links_empty_view) { it.visibility = View.GONE }
        withView<RecyclerView>(view, R.id.shared_links_recyclerview) { it.visibility = View.GONE }
        withView<ProgressBar>(view, R.id.shared_links_progress) { it.visibility = View.GONE }
    }

    private fun showErrorMessage(errorCode: String) {
        // Only DELETE_ERROR gets its own message; any other code, including unknown ones, gets the
        // generic retry text.
        val message = when (errorCode) {
            DELETE_ERROR ->  resources.getString(R.string.shared_links_delete_error_please_try_again)
            else ->  resources.getString(R.string.shared_links_something_went_wrong_please_try_again)
        }

        displayManager.showLongToast(message)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fra_shared_links, container, false)
    }

    override fun onResume() {
        super.onResume()
        // onStart always runs before onResume, so the subject already exists here.
        subject.onNext(Refresh)
    }

    /**
     * Creates the intent subject, binds the view model to it and
     * subscribes to the view states, the view effects and the network status.
     */
    override fun onStart() {
        super.onStart()
        // A new subject is needed because the previous one was completed in onStop, and a
        // completed PublishSubject ignores further items.
        subject = PublishSubject.create()

        // ViewModelProviders keeps one instance per fragment, so the factory lambda runs only when
        // no view model exists yet; later starts get the same one.
        viewModel = ViewModelProviders.of(
            this,
            ViewModelFactories.createFactory { ServiceFactory.createMediaSharedLinksViewModel(context) }
        ).get(MediaSharedLinksViewModel::class.java)

        lifecycleDisposables.add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::render)
        )
        lifecycleDisposables.add(viewModel.events
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::handleEffect)
        )

        val networkStatusObservable = networkStatus.statusStream.map {
            NetworkStatusChanged(it.isConnected)
        }

        // Network updates enter the same stream as user intents, so the view model handles them in
        // order with everything else.
        networkStatusObservable.subscribe(subject)

        // The lambda sends Initialize with the connection state read at the moment it runs.
        viewModel.bindIntents(subject) {
            subject.onNext(
                Initialize(
                    isConnected = isNetworkConnected()
                )
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // Ends this start's intent stream; scroll or menu events after this are dropped until the
        // next onStart creates a new subject.
        subject.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        withView<RecyclerView>(view, R.id.shared_links_recyclerview) { sharedLinksView ->
            val layoutManager = LinearLayoutManager(context)
            sharedLinksView.layoutManager = layoutManager

            sharedLinksView.addItemDecoration(DividerDecoration(context))
            // Sends LoadMore every time the listener fires; the fragment keeps no paging state of
            // its own.
            sharedLinksView.addOnScrollListener(object : EndlessScrollListener(layoutManager, 20) {
                override fun onLoadMore() {
                    subject.onNext(LoadMore)
                }
            })
        }

        initializeEmptyView()
    }

    /**
     * The checks run in order and the first match wins. For example, isConnected=false with
     * isLoading=true shows only the no-connection panel.
     */
    private fun render(viewState: ViewState) {
        renderDefaultState()

        if (!viewState.isConnected) {
            return withView<View>(view, R.id.shared_links_no_connection) { it.visibility = View.VISIBLE }
        }

        // For example, isLoading=true with 5 links hides the spinner and leaves the list shown;
        // with 0 links the spinner is shown.
        withView<ProgressBar>(view, R.id.shared_links_progress) {
            it.visibility =
                if (viewState.isLoading && viewState.mediaSharedLinks.isEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }

        // While a load without links runs, neither the list nor the empty view is shown; a load
        // that already has links keeps the list visible until it ends.
        if (viewState.isLoading && viewState.mediaSharedLinks.isEmpty()) { // hide the whole view if the spinner is shown.
            return
        }

        // Reached only when not loading, or when loading with links already present.
        if (viewState.mediaSharedLinks.isEmpty()) {
            withView<View>(view, R.id.shared_links_empty_view) { it.visibility = View.VISIBLE }
        } else {
            updateRecyclerView(viewState)
        }
    }

    private fun handleEffect(effect: ViewEffect) {
        // Error is the only effect handled; other effect types do nothing.
        when (effect) {
            is ViewEffect.Error -> showErrorMessage(effect.errorCode)
        }
    }

    private fun updateRecyclerView(viewState: ViewState) {
        withView<RecyclerView>(view, R.id.shared_links_recyclerview) { it.visibility = View.VISIBLE } // show RecyclerView

        // Compares with equals, so a list with the same content leaves the adapter untouched after
        // the list has been made visible.
        if (adapter?.mediaSharedLinks == viewState.mediaSharedLinks) {
            return // we don't want to replace anything in case the links list is the same
        }

        // context is null when the fragment is detached, and then the adapter is neither created
        // nor updated.
        context?.run {
            // The first list creates the adapter with its initial links and attaches it; all later
            // lists go to the else branch.
            if (adapter == null) {
                adapter = MediaSharedLinksAdapter(
                    viewState.mediaSharedLinks,
                    this,
                    ServiceFactory.createImageLoader(applicationContext),
                    ServiceFactory.createImageUrlSource(),
                    ServiceFactory.getCustomization(),
                    localization,
                    callback,
                    MediaSharedLinkClickCallback(this, ServiceFactory.createUiFactory()),
                    ServiceFactory.createThumbnailLoader(this)
                )

                withView<RecyclerView>(view, R.id.shared_links_recyclerview) { recyclerView ->
                    recyclerView.adapter = this@SharedLinksFragment.adapter
                }
            } else {
                // A non-null position means one row was just deleted, so only that row is removed
                // instead of replacing the whole list. The success toast shows only when this
                // state's list differs from the adapter's.
                if (viewState.positionOfJustDeletedLink != null) {
                    adapter?.removeLinkAt(viewState.mediaSharedLinks, viewState.positionOfJustDeletedLink!!)
                    displayManager.showLongToast(resources.getString(R.string.shared_links_delete_link_success_message))
                } else {
                    adapter?.replaceLinks(viewState.mediaSharedLinks) // displays the whole list
                }
            }
        }
    }

    companion object {
        /**
         * Compared in showErrorMessage against the errorCode of an Error effect.
         */
        private const val DELETE_ERROR = "shared_link_delete_view_error_code"
    }
}
