/*
 * Takes the URL and title from the intent extras when present, and otherwise from the
 * customization's privacy page URL and the localized privacy title. Pages load through a default
 * WebViewClient with no callback handling.
 */
package com.gallavio.ui.privacy

import android.webkit.WebViewClient
import com.gallavio.client.controller.Controller
import com.gallavio.ui.webview.WebViewScreen

/**
 * The privacy page of the customization, unless the intent names another page.
 */
class PrivacyWebViewScreen : WebViewScreen() {

    override fun createWebViewClient(): WebViewClient = WebViewClient()

    override fun getUrl(): String? =
        super.getUrl() ?: Controller.getInstance().customization.privacyPageUrl

    override fun getScreenTitle(): String? =
        super.getScreenTitle() ?: Controller.getInstance().coreServices.lookup("privacy_page_title")

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.PRIVACY_WEBVIEW
}
