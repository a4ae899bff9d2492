package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceAuthenticationHandler;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.ui.ToggleScreen;

/**
 * Connects an external service (SERVICE_NAME_PARAM): the service's authorization page opens in
 * a web view, and once it sends the user back to the app's server the service is fetched again.
 * The screen closes when the service reports the connection, and stays with an error otherwise.
 */
public class AndroidServiceAuthenticatorScreen extends ScreenBasicFragmentActivity implements ToggleScreen {

    private ServiceAuthenticationHandler authenticationHandler;
    private ProgressBar progressBar;
    private boolean authenticationChecked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actserviceauthenticatorscreen);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Controller controller = Controller.getInstance();
        ServiceInfo service = controller.getServices().getCachedService(getIntent().getStringExtra("SERVICE_NAME_PARAM"));
        if (service == null) {
            finish();
            return;
        }
        setTitle(service.getDisplayName());

        authenticationHandler = new ServiceAuthenticationHandler(this, service, controller.getServices(),
                controller.getUiState(), controller.getCoreServices());

        progressBar = findViewById(R.id.actwebview_progressbar);
        WebView webView = findViewById(R.id.actwebview_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthorizationClient(getString(R.string.app_server_host)));
        webView.loadUrl(service.getUrl());
    }

    /**
     * Called with the outcome of the service refresh.
     */
    @Override
    public void setVisible(boolean visible) {
        runOnUiThread(() -> {
            if (visible) {
                setResult(RESULT_OK);
                finish();
            } else {
                // A failed check may be retried from the next page the service sends.
                authenticationChecked = false;
            }
        });
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_AUTHENTICATOR_SCREEN_ID;
    }

    private class AuthorizationClient extends WebViewClient {

        private final String serverHost;

        AuthorizationClient(String serverHost) {
            this.serverHost = serverHost;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            // The authorization ends with a redirect to the app's server.
            if (!authenticationChecked && serverHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                authenticationChecked = true;
                view.stopLoading();
                authenticationHandler.onToggled();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
