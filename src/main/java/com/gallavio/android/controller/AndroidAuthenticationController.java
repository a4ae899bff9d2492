/*
 * Performs Android-specific work after a successful login, then hands over to the base
 * LoginController. It creates a system account when none exists, wipes the previous user's data
 * when the login account changed, and broadcasts the change. It then flags media sources for a
 * fresh scan, starts auto import and enables syncing. The activity taken from the screen serves
 * the system-account calls, while the separate Context sends the broadcast and drives the
 * invitation worker.
 */
package com.gallavio.android.controller;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AndroidAccounts;
import com.gallavio.android.media2.MediaSourceConfiguration;
import com.gallavio.android.media2.MediaSourcePlugin;
import com.gallavio.android.work.emailinvitation.EmailInvitationNotificationWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginController;
import com.gallavio.client.controller.OnUpdateListener;
import com.gallavio.client.controller.Refreshable;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;

import app.core.services.AppServices;

import java.util.Enumeration;

/**
 * Override onLoginSuccess to handle specific post login tasks
 */
public class AndroidAuthenticationController extends LoginController {

    /**
     * Activity of the screen passed in, used for the system-account lookup and creation.
     */
    private Activity activity;
    private Context context;

    public AndroidAuthenticationController(ScreenContext screen,
                                           Controller controller,
                                           OnUpdateListener listener,
                                           Context context,
                                           Refreshable refreshable,
                                           DialogManager dialogManager) {
        super(screen, controller, listener, refreshable, dialogManager);

        // Rejects a screen whose getActivity2 is not an Activity, null included since instanceof
        // is false for null; the base constructor has already run by then.
        if (!(screen.getActivity2() instanceof Activity)) {
            throw new IllegalArgumentException("Screen must be an Activity");
        }

        this.activity = screen.getActivity2();
        this.context = context;
    }

    public AndroidAuthenticationController(ScreenContext screen,
                                           Controller controller,
                                           OnUpdateListener listener,
                                           Context context,
                                           DialogManager dialogManager) {
        // Convenience form with no Refreshable; null is passed on to the base constructor.
        this(screen, controller, listener, context, null, dialogManager);
    }

    private void completeAuthentication(String userName) {

        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("AndroidAuthenticationController",
                            () -> "About to complete authentication");
        }

        // Calls the base implementation, not this class's override, so the post-login work below
        // is not run again.
        super.onLoginSuccess(userName);
    }

    private void setupAccountIfMissing(String userName) {
        Account currentAccountInSystem = AndroidAccounts.getAccount(activity);

        // An account is created only when the system has none, and an existing one is kept as it
        // is. Every ${USERNAME} in the account_name template is replaced, so a template of just
        // ${USERNAME} with user ana gives ana.
        if (currentAccountInSystem == null) {
            String accountName = strings.lookup("account_name");
            accountName = accountName.replace("${USERNAME}", userName);
            AndroidAccounts.addAccount(activity, accountName, activity);
        }
    }

    private void scheduleInvitationOnLogin() {
        EmailInvitationNotificationWorker.observeUserLoggedIn(context)
                .subscribe(loggedIn -> {
                    // Every emission schedules the worker, whatever its value; errors are only
                    // logged.
                    EmailInvitationNotificationWorker.schedule(context);
                }, DisposableUtils.LOG_ERROR);
    }

    /**
     * Ordering matters: account setup, optional data reset, listener broadcast, media rescan, auto
     * import and storage enable all run before the base login success; the e-mail invitation is
     * looked at after it, once the credential check is no longer pending.
     */
    @Override
    public void onLoginSuccess(final String userName) {

        if(AppLogger.isLoggable(3)) {
            AppLogger.trace("AndroidAuthenticationController", () -> "performPostLoginTasks");
        }

        setupAccountIfMissing(userName);

        // When the account changed, the finally block clears the flag and schedules a save even if
        // a clearing step throws; the exception still propagates, so none of the later steps in
        // this method run.
        if (settings.isLoginAccountChanged()) {
            if(AppLogger.isLoggable(1)) {
                AppLogger.info("AndroidAuthenticationController", () -> "Account changed -> reset user data, config and external account manager");
            }

            try {
                clearAccountData();
                runPendingTasks();
                clearDiscardedFeatures();
            } finally {
                settings.setUserFlag(false);
                settings.scheduleSave();
            }
        }

        // Notify who is listening about the account change
        Intent accountChangeService = new Intent();
        // This broadcast is sent on every successful login, not only when the account changed, to
        // any receiver registered for this action.
        accountChangeService.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        context.sendBroadcast(accountChangeService);

        // Reset the first scan flag for all the additional media sources
        Enumeration<BaseSyncSource> allSources = accountManager.getSources();
        while (allSources.hasMoreElements()) {
            BaseSyncSource source = allSources.nextElement();
            // Only media sources are touched; clearing first-scan-done makes each of them treat
            // its next scan as a first one.
            if (source instanceof MediaSourcePlugin) {
                MediaSourcePlugin mediaSource = (MediaSourcePlugin) source;
                MediaSourceConfiguration configuration = (MediaSourceConfiguration) mediaSource.getConfig();
                configuration.setFirstScanDone(false);
            }
        }

        AutoImportController ctrl = new AutoImportController(customization);
        ctrl.runAutoImport();

        // Sync sources are enabled only now, after the data reset and the start of auto import.
        AppServices.getInstance().getSyncSourceContext().setEnabled(true);

        completeAuthentication(userName);
        scheduleInvitationOnLogin();
    }
}
