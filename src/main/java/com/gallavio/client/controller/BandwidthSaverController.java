package com.gallavio.client.controller;

import app.messages.MessageResolver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ScreenContext;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

/**
 * Decides whether a transfer may start right away or needs a network-usage warning dialog first.
 */
public class BandwidthSaverController {

    private final Configuration configuration;
    private final Customization customization;
    private final MessageResolver translator;
    /**
     * {@link #userDeclined} is set when the network usage setting only allows small items.
     */
    private  boolean userDeclined = false;
    /**
     * {@link #decisionMade} records whether the user accepted the transfer from the warning dialog.
     */
    private boolean decisionMade = false;
    private DeclineTaskCallback declineTask = () -> AppLogger.debug(
            "BandwidthSaverController", () -> "User decline the task");

    /**
     * Network transfer policies used by the application.
     */
    public enum NetworkTransferPolicy {
        /**
         * Policy used over the Wi-Fi network
         */
        TRANSFER_POLICY_WIFI,
        /**
         * Policy used over the 3G network
         */
        TRANSFER_POLICY_3G;

        public static NetworkTransferPolicy getCurrentNetworkPolicy() {
            PlatformFeatures resources = PlatformLocator.getResources();
            if (resources.isMobileConnected()) {
                return TRANSFER_POLICY_3G;
            } else {
                return TRANSFER_POLICY_WIFI;
            }
        }
    }

    public BandwidthSaverController(
            Configuration configuration,
            Customization customization,
            MessageResolver translator) {
        this.configuration = configuration;
        this.customization = customization;
        this.translator = translator;
    }

    /**
     * It requests to transfer items asking to the user a permission, if it's
     * necessary.
     * @param context Displayed screen on which the dialog can be appended
     * @param handler {@link TransferDecisionListener} that covers the task to exec.
     * @param incomingTransfer true if there is a transfer from server
     * @param outgoingTransfer true if there is a transfer to server
     *
     */
    public void requestTransfer(ScreenContext context, final TransferDecisionListener handler,
            boolean incomingTransfer, boolean outgoingTransfer, boolean shouldTryAgain) {
        //Reset the decision
        decisionMade = false;
        requestTransfer(context, handler, declineTask, incomingTransfer, outgoingTransfer, shouldTryAgain);
    }

    //Verify if the network is limited and bandwidth saver is needed
    public boolean isNetworkLimited () {
        PlatformFeatures resources = PlatformLocator.getResources();
        boolean isSyncingOnWifi = resources.isWifiConnected();
        boolean isConnectedToTV = resources.isCastSupported();
        // When WiFi is connected, the network is never treated as limited.
        if (isSyncingOnWifi) {
            return false;
        }
        final int connectionType = configuration.getRoamingSaver();
        // With cast support and connection type 2, no limit is reported and the usage-state check
        // is skipped.
        boolean warningHasBeenShown = isConnectedToTV && connectionType == 2;
        if (!warningHasBeenShown) {
            //Reset the small-items-only flag before reading the usage setting
            userDeclined = false;
            // Usage state 2 limits transfers to small items and sets userDeclined; state 1 defers
            // to platform sync support; any other state is unlimited.
            switch (getNetworkUsageState()) {
                case 2:
                    userDeclined = true;
                    return true;

                case 1:
                    return resources.isNetworkConnected();
            }
        }

        return false;
    }

    /**
     * It requests to transfer items asking to the user a permission, if it's necessary.
     * @param context Displayed screen on which the dialog can be appended
     * @param handler {@link TransferDecisionListener} that covers the task to exec.
     * @param decline {@link DeclineTaskCallback} that covers task to execute in case in cancel decision.
     * @param incomingTransfer true if there is a transfer from server
     * @param outgoingTransfer true if there is a transfer to server
     *
     */
    public void requestTransfer(ScreenContext context, final TransferDecisionListener handler,
            DeclineTaskCallback decline,
            boolean incomingTransfer, boolean outgoingTransfer, boolean shouldTryAgain) {

        // On an unlimited network the task goes ahead without a dialog, and decide(false) reports
        // that no user choice was made.
        if (isNetworkLimited()) {
            AppLogger.debug("BandwidthSaverController", () -> "BWS is needed.");
        } else {
            decisionMade = false;
            handler.decide(false);
            return;
        }

        // The threshold is the large-item limit only in small-items mode; otherwise 0 is passed. A
        // task that does not accept it runs without prompting.
        if (!handler.accepts(userDeclined ? customization.getLargeItemThreshold() : 0)) {
            AppLogger.debug("BandwidthSaverController", () -> "Task accepted");
            decisionMade = false;
            handler.decide(false);
            return;
        }
        // With no screen to show a dialog on, the transfer is declined.
        if (context == null) {
            decisionMade = false;
            decline.run();
            return;
        }

        String message;

        // The question wording depends on the direction: download only, upload only, or both.
        if (incomingTransfer && !outgoingTransfer) {
            if (getNetworkUsageState() == 2) {
                message = translator.lookup("dialog_network_usage_for_large_items_warning_question_download");
            } else {
                message = translator.lookup("dialog_network_usage_warning_question_download");
            }
        } else if (outgoingTransfer && !incomingTransfer) {
            if (getNetworkUsageState() == 2) {
                message = translator.lookup("dialog_network_usage_for_large_items_warning_question_upload");
            } else {
                message = translator.lookup("dialog_network_usage_warning_question_upload");
            }
        } else {
            message = translator.lookup("dialog_network_usage_warning_question");
        }

        String yesMessage = translator.lookup("dialog_network_usage_warning_answer_continue");
        String secondMessage;
        if (!shouldTryAgain) {
            secondMessage = translator.lookup("dialog_network_usage_warning_answer_cancel");
        } else {
            // For a retry in small-items mode, the question is also replaced with the refresh
            // wording.
            if (getNetworkUsageState() == 2) {
                message = translator.lookup("dialog_network_usage_for_large_items_warning_question_refresh");
                secondMessage = translator.lookup("dialog_network_usage_warning_answer_refresh_without_large_items");
            } else {
                secondMessage = translator.lookup("dialog_network_usage_warning_answer_refresh_without_uploading");
            }
        }

        DialogManager scheduler = PlatformLocator.getScheduler();
        // Only the continue button sets decisionMade to true; the other button runs the decline
        // callback.
        scheduler.showDialog(context, "", message, yesMessage, () -> {
            decisionMade = true;
            handler.decide(true);
        }, secondMessage, () -> {
            decisionMade = false;
            decline.run();
        });
    }

    /**
     * @return the current Network Usage Settings.
     */
    public int getNetworkUsageState() {
        return configuration.getBandwidthSaver();
    }

    /**
     * A task whose network use is checked before it runs; accepts tells whether it needs a
     * decision for the given limit.
     */
    public interface TransferDecisionListener {
        /**
         * It instructs the task if continue its execution.
         */
        public void decide(boolean ok);


        boolean accepts(long networkUsage);

    }

    public interface TransferPolicyListener extends TransferDecisionListener {

        public void applyPolicy(boolean uploadAllowedByPolicies, boolean downloadAllowedByPolicies);
    }

    public interface DeclineTaskCallback extends Runnable {
    }

}
