/*
 * A WebView screen whose client is a plain WebViewClient. It is opened through a builder that
 * stores the page URL and title as extras.
 */
package com.gallavio.ui.webview

import android.webkit.WebViewClient

import com.gallavio.ui.common.IntentBuilder

/**
 * WebView screen that uses a plain WebViewClient
 */
class BaseWebView : WebViewScreen() {

    override fun createWebViewClient(): WebViewClient {
        return WebViewClient()
    }

    class Builder : IntentBuilder(BaseWebView::class.java) {

        /**
         * Stores the URL under the key PARAM_URL, and returns the builder so that calls can be
         * chained.
         */
        fun withUrl(url: String): Builder {
            extras.putString("PARAM_URL", url)
            return this
        }

        fun withTitle(title: String): Builder {
            extras.putString("PARAM_TITLE", title)
            return this
        }
    }

    companion object {
        @JvmStatic
        fun getBuilder(): Builder = Builder()
    }
}
