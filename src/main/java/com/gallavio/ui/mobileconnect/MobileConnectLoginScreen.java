/*
 * Logs the user in through an operator page shown in a WebView. RedirectClient turns page loads
 * and main-frame errors into MobileConnectActions on a relay that the view model reads. Loads of
 * the app's redirect URL are stopped and only reported. render follows the view model's states: it
 * opens the URL it is given, shows errors, or, once the redirect is validated, starts the app
 * login with this screen as the update listener. onRefresh then continues the startup flow.
 */
package com.gallavio.ui.mobileconnect;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModelProviders;

import com.gallavio.android.activities.ScreenBaseActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OnUpdateListener;
import com.gallavio.domain.mobileconnect.MobileConnectAction;
import com.gallavio.domain.mobileconnect.MobileConnectState;
import com.gallavio.domain.mobileconnect.MobileConnectViewModel;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.mvi.ViewModelFactories;
import com.jakewharton.rxrelay2.PublishRelay;

import app.di.ServiceFactory;
import app.messages.MessageResolver;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Login with mobile connect: the operator's page opens in a web view and its redirect is
 * validated with the server (MobileConnectViewModel), which stores the tokens; the user is then
 * logged in and the startup flow goes on.
 */
public class MobileConnectLoginScreen extends ScreenBaseActivity implements OnUpdateListener {

    private static final String TAG = "MobileConnectLoginScreen";

    /**
     * The single channel from the web view client to the view model; dispatch hands it over in
     * onCreate.
     */
    private final PublishRelay<MobileConnectAction> actions = PublishRelay.create();
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * The URL prefix that marks the operator's answer; while it is null, no load is stopped.
     */
    private String redirectUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        redirectUrl = ServiceFactory.createUserInfo().getRedirectUrl();
        // The operator page needs JavaScript and DOM storage to run in the web view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new RedirectClient());

        // The factory builds the view model from the user info, the mobile connect service and the
        // controller's configuration, and is used only when the provider has none yet.
        MobileConnectViewModel viewModel = ViewModelProviders.of(this, ViewModelFactories.Companion.createFactory(
                () -> new MobileConnectViewModel(ServiceFactory.createUserInfo(),
                        ServiceFactory.createMobileConnectService(),
                        Controller.getInstance().getConfiguration())))
                .get(MobileConnectViewModel.class);
        getLifecycleSubscriptions().add(viewModel.observeStates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render, DisposableUtils.LOG_ERROR));
        // From here on, every action pushed to the relay reaches the view model.
        viewModel.dispatch(actions);
    }

    private void render(MobileConnectState state) {
        // The progress bar is shown only for Loading, and the Validated branch turns it back on.
        progressBar.setVisibility(state instanceof MobileConnectState.Loading ? View.VISIBLE : View.GONE);
        MessageResolver localization = ServiceFactory.getDispatcher();
        if (state instanceof MobileConnectState.Open) {
            // The web view loads only URLs that come from the view model's Open state.
            webView.loadUrl(((MobileConnectState.Open) state).getUrl());
        } else if (state instanceof MobileConnectState.Validated) {
            // The tokens are in the configuration: the user is logged in with them.
            progressBar.setVisibility(View.VISIBLE);
            // This screen is the update listener, so onRefresh is called when the login with the
            // new tokens is done.
            PlatformLocator.createLoginController(this, Controller.getInstance(), this,
                    PlatformLocator.getDialogManager()).startLogin();
        } else if (state instanceof MobileConnectState.SapiError) {
            // The server error code chooses the message shown in the mobile connect context.
            String code = ((MobileConnectState.SapiError) state).getSapiErrorCode();
            ServiceFactory.getDialogManager().showMessage(this, localization.getErrorMessage(code, "mobileconnect"));
        } else if (state instanceof MobileConnectState.NetworkError) {
            ServiceFactory.getDisplayManager().showLongToast(localization.lookup("no_connection_toast"));
        } else if (state instanceof MobileConnectState.ErrorState) {
            // Every other error is logged. These branches are checked in order after the specific
            // error kinds, so a state that matches an earlier kind never reaches this one.
            Throwable error = ((MobileConnectState.ErrorState) state).getThrowable();
            AppLogger.error(TAG, () -> "Mobile connect login failed", error);
            // A user who cancels on the operator's page goes back to where the login started.
            if (error instanceof MobileConnectViewModel.CancelledByUser) {
                finish();
            } else {
                ServiceFactory.getDialogManager().showMessage(this, localization.getErrorMessage("generic", "mobileconnect"));
            }
        }
    }

    /**
     * Called once the login with the new tokens is done: the next screen of the startup flow opens.
     */
    @Override
    public void onRefresh() {
        // Opens the next startup screen, and on failure the message given here is used.
        openNextStartupScreen(TAG, "Cannot open the screen after login");
    }

    @Override
    public void onBackPressed() {
        // Back steps through the operator page's history before leaving the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN;
    }

    /**
     * Each page that loads is told to the view model; the redirect to the app's URL is not loaded,
     * as it only carries the result of the login.
     */
    private class RedirectClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the web view from loading the redirect; the URL is only handed
            // to the view model, which reads the login result from it.
            if (redirectUrl != null && url.startsWith(redirectUrl)) {
                actions.accept(MobileConnectAction.loaded(url));
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Every finished page is reported, including pages outside the redirect prefix.
            actions.accept(MobileConnectAction.loaded(url));
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors of images, scripts and other sub-resources are ignored; only a failed main
            // page is reported, with its URL and error code.
            if (request.isForMainFrame()) {
                actions.accept(MobileConnectAction.loadedWithError(request.getUrl().toString(), error.getErrorCode()));
            }
        }
    }
}
