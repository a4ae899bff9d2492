/*
 * Uses a SearchView as a tap target that shows a search hint. Gaining focus notifies the listener
 * and then drops focus at once, so the view never stays in edit mode. refresh makes the view
 * visible, cancels any pending load and subscribes to the provider's hint, setting it on the main
 * thread; hide makes the view gone and cancels the load. pendingRefresh holds at most one live
 * subscription.
 */
package com.gallavio.search

import android.view.View
import androidx.appcompat.widget.SearchView
import com.gallavio.util.DisposableUtils
import com.gallavio.util.disposeQuietly
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class SearchHintViewHandler(private val searchView: SearchView,
                            private val clickListener: SearchFocusListener) {

    init {
        searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                clickListener.onSearchFocused()
                // Clearing focus lets the next tap fire the listener again.
                v.clearFocus()
            }
        }
    }

    private var pendingRefresh: Disposable? = null

    fun refresh(searchHintsRepository: SearchHintsProvider) {
        val hintIsDefaultOrMissing = searchView.queryHint.let {
            it.isNullOrEmpty() || it == searchHintsRepository.defaultHint
        }
        searchView.visibility = View.VISIBLE

        disposeQuietly(pendingRefresh)
        var fetchHint = searchHintsRepository.get()
        // Don't sit around waiting for fancy hint when default hint exists.
        if (hintIsDefaultOrMissing) {
            // With a default or empty hint on screen, a provider slower than 1 second yields
            // defaultHint and records a timeout; otherwise the current hint stays until the new
            // one arrives.
            fetchHint = fetchHint.timeout(1, TimeUnit.SECONDS, Single.just(searchHintsRepository.defaultHint).map {
                reportTimeout()
                it
            })
        }
        pendingRefresh = fetchHint.observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer(searchView::setQueryHint), Consumer<Throwable> { DisposableUtils.LOG_ERROR })
    }

    private fun reportTimeout() {
        FirebaseCrashlytics.getInstance().recordException(TimeoutException("Search hint retrieval timed out"))
    }

    fun hide() {
        searchView.visibility = View.GONE
        disposeQuietly(pendingRefresh)
    }
}
