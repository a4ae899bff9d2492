package com.gallavio.ui.webview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The web view screen that the app opens by id (signup, help, upgrade pages). It starts without
 * the cookies of earlier pages (they are removed with no completion callback), and when the page
 * goes to the callback URL given in PARAM_CALLBACK the screen closes with RESULT_OK and the title
 * of the page in RESULT_TITLE.
 */
class NoCookieCallbackWebView : WebViewScreen() {

    override fun onCreate(savedInstanceState: Bundle?) {
        CookieManager.getInstance().removeAllCookies(null)
        super.onCreate(savedInstanceState)
    }

    override fun createWebViewClient(): WebViewClient = CallbackClient(intent.getStringExtra("PARAM_CALLBACK"))

    private inner class CallbackClient(private val callbackUrl: String?) : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (!callbackUrl.isNullOrEmpty() && url.startsWith(callbackUrl)) {
                setResult(Activity.RESULT_OK, Intent().putExtra("RESULT_TITLE", view.title))
                finish()
                return true
            }
            return false
        }
    }
}
