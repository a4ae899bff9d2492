package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginController;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.ui.AuthScreen;
import com.gallavio.platform.PlatformLocator;

/**
 * OAuth2 login: the operator's authorization page opens in a web view. When it redirects to the
 * app's redirect URI with an authorization code, the controller exchanges the code for tokens and
 * logs in; the startup flow then goes on.
 */
public class AndroidOAuth2WebViewScreen extends ScreenBasicFragmentActivity implements AuthScreen {

    private static final String TAG = "AndroidOAuth2WebViewScreen";

    private OAuth2ScreenController oauthController;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actoauth2webviewscreen);

        progressBar = findViewById(R.id.oauth2_progressbar_Horizontal);
        webView = findViewById(R.id.oauth2_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new AuthorizationClient());

        oauthController = new OAuth2ScreenController(this, Controller.getInstance()) {
            @Override
            protected LoginController createTokenHandler() {
                return PlatformLocator.createLoginController(AndroidOAuth2WebViewScreen.this,
                        Controller.getInstance(), AndroidOAuth2WebViewScreen.this,
                        PlatformLocator.getDialogManager());
            }
        };

        webView.loadUrl(oauthController.getToken());
    }

    /**
     * The controller hands over the authorization page to open.
     */
    @Override
    public void setUsername(String username) {
        runOnUiThread(() -> webView.loadUrl(username));
    }

    /**
     * The controller hands over an error to show.
     */
    @Override
    public void setPassword(String password) {
        runOnUiThread(() -> Toast.makeText(this, password, Toast.LENGTH_LONG).show());
    }

    @Override
    public void reset() {
        runOnUiThread(() -> progressBar.setVisibility(View.GONE));
    }

    @Override
    public void onAuthenticated() {
        runOnUiThread(() -> {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Called once the login with the new tokens is done.
     */
    @Override
    public void onRefresh() {
        openNextStartupScreen(TAG, "Cannot open the screen after login");
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            oauthController.goBackToWelcome();
            finish();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
    }

    private class AuthorizationClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The redirect with the code or the error is handled here and not loaded.
            return oauthController.isAuthCallbackUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
