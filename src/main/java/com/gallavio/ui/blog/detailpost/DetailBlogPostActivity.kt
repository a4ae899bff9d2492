/*
 * Lets the user write a blog post for one item. The screen builds its own views and gets its view
 * model through ViewModelProviders. Each click on the post button sends a Save intent with the
 * typed text and the item guid from the Config in the intent. render follows the view model's
 * states: it blocks the button while saving, closes the screen with RESULT_OK once a post is
 * present, and shows a toast on error. createIntent is the way to start the screen, because
 * onCreate requires the Config extra.
 */
package com.gallavio.ui.blog.detailpost

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProviders
import app.di.ServiceFactory
import com.gallavio.android.activities.ScreenBaseActivity
import com.gallavio.blog.model.BlogPost
import com.gallavio.client.controller.Controller
import com.gallavio.util.DisposableUtils
import com.gallavio.util.mvi.ViewModelFactories
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

/**
 * A new blog post of one item: the user writes its text and posts it. The screen closes with
 * RESULT_OK once the post is saved.
 */
class DetailBlogPostActivity : ScreenBaseActivity() {

    /**
     * The item to post (its guid) and the request code the screen was started with.
     */
    data class Config(val itemGuid: String, val requestCode: Int) : Serializable

    /**
     * The intent stream that the view model reads; only the post button pushes to it.
     */
    private val intents = PublishSubject.create<DetailBlogPostViewModel.Intent>()

    private lateinit var textInput: EditText
    private lateinit var postButton: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen must be started through createIntent; a missing extra makes this cast throw.
        val config = intent.getSerializableExtra(EXTRA_CONFIG) as Config
        // The padding is 16 dp in pixels; for example, at a density of 2.0 it is 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        textInput = EditText(this)
        postButton = Button(this).apply { text = ServiceFactory.getDispatcher().lookup("blogpost_post_to_blog") }
        progressBar = ProgressBar(this).apply {
            isIndeterminate = true
            // The progress bar stays hidden until render sees a save in progress.
            visibility = View.GONE
        }
        root.addView(textInput)
        root.addView(postButton)
        root.addView(progressBar)
        setContentView(root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The provider keeps one view model per screen, and the factory is used only when none
        // exists yet.
        val viewModel = ViewModelProviders.of(this, ViewModelFactories.createFactory {
            ServiceFactory.createDetailBlogPostViewModel()
        }).get(DetailBlogPostViewModel::class.java)
        lifecycleSubscriptions.add(viewModel.states
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ render(it) }, DisposableUtils.LOG_ERROR))
        viewModel.bindIntents(intents, null)

        // The listener is set after bindIntents, so every Save intent reaches a view model that is
        // already listening.
        postButton.setOnClickListener {
            // Each post carries the typed text, which may be empty, and a list holding only this
            // item's guid.
            intents.onNext(DetailBlogPostViewModel.Intent.Save(
                BlogPost(textInput.text.toString(), listOf(config.itemGuid))))
        }
    }

    private fun render(state: DetailBlogPostViewModel.ViewState) {
        progressBar.visibility = if (state.saveInProgress) View.VISIBLE else View.GONE
        // Disabling the button while a save runs keeps a second click from sending another Save.
        postButton.isEnabled = !state.saveInProgress
        when {
            // A saved post is checked before the error, so a state with both closes the screen
            // instead of showing the toast.
            state.currentBlogPost != null -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            state.error != null -> ServiceFactory.getDisplayManager()
                .showLongToast(ServiceFactory.getDispatcher().lookup("common_generic_error"))
        }
    }

    /**
     * Closes without calling setResult, so the caller gets the default RESULT_CANCELED.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.BLOG_SCREEN

    companion object {
        private const val EXTRA_CONFIG = "DetailBlogPostActivity.Config"

        @JvmStatic
        fun createIntent(activity: Activity, config: Config): Intent =
            Intent(activity, DetailBlogPostActivity::class.java).putExtra(EXTRA_CONFIG, config)
    }
}
