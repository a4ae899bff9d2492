package com.gallavio.ui.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The web view screen that the app opens by id (signup, help, upgrade pages). It starts without
 * the cookies of earlier pages (they are removed with no completion callback), and when the page
 * goes to the callback given in PARAM_CALLBACK (a URL the page starts with, or the name of a query
 * parameter that the page carries, as a payment's return page carries its transaction id) the
 * screen closes with RESULT_OK, the title of the page in RESULT_TITLE and its URL in RESULT_URL.
 */
class NoCookieCallbackWebView : WebViewScreen() {

    override fun onCreate(savedInstanceState: Bundle?) {
        CookieManager.getInstance().removeAllCookies(null)
        super.onCreate(savedInstanceState)
    }

    override fun createWebViewClient(): WebViewClient = CallbackClient(intent.getStringExtra("PARAM_CALLBACK"))

    private inner class CallbackClient(private val callbackUrl: String?) : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (!callbackUrl.isNullOrEmpty() && (url.startsWith(callbackUrl) || hasQueryParameter(url, callbackUrl))) {
                setResult(Activity.RESULT_OK, Intent().putExtra("RESULT_TITLE", view.title).putExtra("RESULT_URL", url))
                finish()
                return true
            }
            return false
        }

        // Only a hierarchical URL (http, https ...) has query parameters; mailto: and the like have none.
        private fun hasQueryParameter(url: String, name: String): Boolean =
                Uri.parse(url).let { it.isHierarchical && it.getQueryParameter(name) != null }
    }
}
