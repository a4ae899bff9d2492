/*
 * Shows the user's blog from BlogListPostViewModel. The header shows the name, tag line and
 * author, and a RecyclerView lists the posts. States arrive on the main thread. render shows each
 * state and keeps it in the state field, which LoadMoreListener reads to ask for the next page
 * with the server's cursor. One-off events go through onSideEffect; the share menu item sends
 * ShareBlogIntent, and a ShowBlogShare event opens the share sheet with the link it carries. All
 * requests go to the view model as intents on one subject.
 */
package com.gallavio.ui.blog.listpost

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceFactory
import bd.com.robi.mydrive.R
import com.gallavio.android.activities.ScreenBaseActivity
import com.gallavio.blog.model.BlogPost
import com.gallavio.client.controller.Controller
import com.gallavio.folders.securelinks.ShareHelper
import com.gallavio.util.DisposableUtils
import com.gallavio.util.mvi.ViewModelFactories
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

/**
 * The user's blog: its name, tag line and author, and its posts, page after page as the list is
 * scrolled. The share item makes the blog public and shares its link.
 */
class MainBlogActivity : ScreenBaseActivity() {

    /**
     * Carries the load, load-more and share requests to the view model.
     */
    private val intents = PublishSubject.create<BlogListPostViewModel.Intent>()
    private val postsAdapter = PostsAdapter()

    private lateinit var nameView: TextView
    private lateinit var tagLineView: TextView
    private lateinit var authorView: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * The last rendered state; it stays null until the first state arrives, and the scroll
     * listener does nothing before then.
     */
    private var state: BlogListPostViewModel.ViewState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        nameView = TextView(this)
        tagLineView = TextView(this)
        authorView = TextView(this)
        progressBar = ProgressBar(this).apply { isIndeterminate = true }
        // Paging is driven by the scroll listener and not by the adapter.
        val postsView = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@MainBlogActivity)
            adapter = postsAdapter
            addOnScrollListener(LoadMoreListener())
        }
        root.addView(nameView)
        root.addView(tagLineView)
        root.addView(authorView)
        root.addView(progressBar)
        // A height of 0 with weight 1 makes the list fill the space the header views leave.
        root.addView(postsView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val viewModel = ViewModelProviders.of(this, ViewModelFactories.createFactory {
            ServiceFactory.createBlogListPostViewModel()
        }).get(BlogListPostViewModel::class.java)
        lifecycleSubscriptions.add(viewModel.states
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ render(it) }, DisposableUtils.LOG_ERROR))
        lifecycleSubscriptions.add(viewModel.events
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSideEffect(it) }, DisposableUtils.LOG_ERROR))
        // The callback given to bindIntents pushes LoadAllBlogInfoIntent onto the same subject as
        // the user's intents.
        viewModel.bindIntents(intents) { intents.onNext(BlogListPostViewModel.Intent.LoadAllBlogInfoIntent) }
    }

    private fun render(viewState: BlogListPostViewModel.ViewState) {
        // Stored before anything else, so the scroll listener always sees the latest loading flag
        // and cursor.
        state = viewState
        progressBar.visibility = if (viewState.isLoading) View.VISIBLE else View.GONE
        // A null or empty name leaves the screen title as it was.
        viewState.name?.takeIf { it.isNotEmpty() }?.let { title = it }
        nameView.text = viewState.name
        tagLineView.text = viewState.tagLine
        // Null parts are left out: first name "Ann" with no last name gives "Ann", and both null
        // give an empty text.
        authorView.text = listOfNotNull(viewState.authorFirstName, viewState.authorLastName).joinToString(" ")
        // The adapter's setter redraws the whole list for each state.
        postsAdapter.posts = viewState.posts
    }

    private fun onSideEffect(effect: BlogListPostViewModel.SideEffect) {
        // Other side effects are ignored.
        if (effect is BlogListPostViewModel.SideEffect.ShowBlogShare) {
            ShareHelper().share(this, effect.link)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item sits in the action bar when there is room for it and in the overflow menu
        // otherwise.
        menu.add(Menu.NONE, R.id.menuid_share, Menu.NONE, R.string.share)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menuid_share -> {
            // Sharing is requested from the view model, which answers with a ShowBlogShare event
            // that carries the link.
            intents.onNext(BlogListPostViewModel.Intent.ShareBlogIntent)
            true
        }
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.BLOG_SCREEN

    /**
     * Asks for the next page once the last post is in sight, when the server gave a cursor for it.
     */
    private inner class LoadMoreListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // With no state yet, or with no cursor (no further page), nothing is requested.
            val viewState = state ?: return
            val cursor = viewState.blogPostListCursor ?: return
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // The isLoading guard keeps repeated scroll events from sending the same page request
            // twice. For example, with 20 posts the last index is 19, and seeing position 19 asks
            // for the next page.
            if (!viewState.isLoading && layoutManager.findLastVisibleItemPosition() >= postsAdapter.itemCount - 1) {
                intents.onNext(BlogListPostViewModel.Intent.LoadMorePostsIntent(cursor))
            }
        }
    }

    private class PostsAdapter : RecyclerView.Adapter<PostsAdapter.PostHolder>() {
        var posts: List<BlogPost> = emptyList()
            set(value) {
                field = value
                // Every new list rebinds all rows; no diff is computed.
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostHolder {
            val padding = (8 * parent.resources.displayMetrics.density).toInt()
            return PostHolder(TextView(parent.context).apply { setPadding(padding, padding, padding, padding) })
        }

        override fun onBindViewHolder(holder: PostHolder, position: Int) {
            // Each row shows only the post's description.
            holder.textView.text = posts[position].description
        }

        override fun getItemCount() = posts.size

        class PostHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
    }
}
