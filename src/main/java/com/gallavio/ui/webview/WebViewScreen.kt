package com.gallavio.ui.webview

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.gallavio.android.activities.ScreenBaseActivity
import com.gallavio.client.controller.Controller

/**
 * A screen that shows one web page: the URL and the title come from the intent extras PARAM_URL
 * and PARAM_TITLE, and the subclass gives the client that follows the page's navigation.
 */
abstract class WebViewScreen : ScreenBaseActivity() {

    protected lateinit var webView: WebView

    abstract fun createWebViewClient(): WebViewClient

    /**
     * The page to open; null opens nothing.
     */
    protected open fun getUrl(): String? = intent.getStringExtra("PARAM_URL")

    protected open fun getScreenTitle(): String? = intent.getStringExtra("PARAM_TITLE")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        getScreenTitle()?.let { title = it }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = createWebViewClient()
        getUrl()?.let { webView.loadUrl(it) }
    }

    /**
     * Back goes back in the page's history first, then leaves the screen.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.WEB_VIEW_SCREEN_ID
}
