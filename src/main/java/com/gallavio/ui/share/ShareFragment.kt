/*
 * Shows a RecyclerView of three ShareEntry cards built from localized strings. Each card has an
 * open action and a lambda that tests whether it is active, and both are handed to ShareAdapter.
 * The adapter is rebuilt on every onStart. A blog lookup then sets hasBlog on the main thread and
 * asks the adapter to rebind, so the blog card's test reads the new value.
 */
package com.gallavio.ui.share

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.blog.BlogRepository
import app.di.ServiceFactory
import bd.com.robi.mydrive.R
import com.gallavio.android.activities.BaseFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.FamilyHelper
import com.gallavio.mediasharedlinks.ui.MediaSharedLinksScreen
import com.gallavio.util.DisposableUtils
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The share tab of the main screen: one card per way of sharing (shared links, the family hub,
 * the blog). A card is active once the user uses that way; its action opens it.
 */
class ShareFragment : BaseFragment() {

    /**
     * Read by the blog card's test lambda and false until the first lookup answers. It is not
     * reset between starts, so a restarted fragment shows the last known answer until the new one
     * arrives.
     */
    private var hasBlog = false
    /**
     * Nullable because it is set only in onCreateView. onStart and the blog callback reach the
     * list through it with safe calls.
     */
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            recyclerView = this
        }

    override fun onStart() {
        super.onStart()
        val context = requireContext()
        // A new adapter on each start calls createEntries again, so the localized texts are looked
        // up afresh.
        recyclerView?.adapter = ShareAdapter(createEntries(), context)
        // Whether the user has a blog is known only once the server answers; the cards are bound
        // again then.
        lifecycleDisposables.add(BlogRepository(ServiceFactory.createBlogRepository()).hasBlog()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ found ->
                hasBlog = found
                // Rebinds every card, because only the field the blog lambda reads has changed,
                // not the list itself.
                recyclerView?.adapter?.notifyDataSetChanged()
            }, DisposableUtils.LOG_ERROR))
    }

    /**
     * The last lambda of each entry is its active test. Shared links is always active, family asks
     * FamilyHelper each time it is called, and blog reads hasBlog. The shared links action uses
     * context?.let, so it does nothing while the fragment has no context.
     */
    private fun createEntries(): List<ShareEntry> {
        val localization = ServiceFactory.getDispatcher()
        val navigator = ServiceFactory.getDisplayManager()
        return listOf(
            ShareEntry(
                R.drawable.ic_shared,
                localization.lookup("share_screen_shared_links_title"),
                localization.lookup("share_screen_shared_links_description"),
                localization.lookup("share_screen_shared_links_action"),
                { context?.let { startActivity(MediaSharedLinksScreen.createIntent(it)) } },
                { true }
            ),
            ShareEntry(
                R.drawable.ic_multipleusers,
                localization.lookup("share_screen_family_title"),
                localization.lookup("share_screen_family_description"),
                localization.lookup("share_screen_family_action"),
                { navigator.showScreen(Controller.ScreenID.FAMILY_SCREEN) },
                { FamilyHelper.getInstance().hasFamily() }
            ),
            ShareEntry(
                R.drawable.icn_note,
                localization.lookup("share_screen_blog_title"),
                localization.lookup("share_screen_blog_description"),
                localization.lookup("share_screen_blog_action"),
                { navigator.showScreen(Controller.ScreenID.BLOG_SCREEN) },
                { hasBlog }
            )
        )
    }
}
