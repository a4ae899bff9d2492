/*
 * Checks the global property UNSUPPORTED_COMMAND and, when it is exactly "true", shows a
 * two-button dialog. Confirming opens this app's page in the market app, and cancelling does
 * nothing. The property is then removed, so the dialog shows once for each time it is set.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ScreenContext;

import app.messages.MessageResolver;

public class UnsupportedCommandHandler {

    private ScreenContext context;
    private Context mContext;

    public UnsupportedCommandHandler(ScreenContext context, Context mContext) {
        this.context = context;
        this.mContext = mContext;
    }

    private void openMarketPage() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        // The market URI uses the running app's package name. startActivity throws
        // ActivityNotFoundException when no installed app handles this scheme.
        marketIntent.setData(Uri.parse("market://details?id=" +
                mContext.getApplicationContext().getPackageName()));
        mContext.startActivity(marketIntent);
    }

    private void showUnsupportedDialog() {
        AndroidDisplayManager displayManager = (AndroidDisplayManager)Controller.getInstance().getUiState();
        MessageResolver strings = Controller.getInstance().getCoreServices();
        displayManager.showTwoButtonDialog(context, strings.lookup("client_action_unsupported_dialog_message"),
                new Runnable() {
                    public void run() {
                        openMarketPage();
                    }
                }, strings.lookup("client_action_unsupported_dialog_ok"), new Runnable() {
                    public void run() {
                    }
                }, strings.lookup("client_action_unsupported_dialog_cancel"), 0);
    }

    /**
     * Checks if an unsupported command was received and performs
     * and action
     */
    public void checkUnsupportedCommand() {
        String unsupportedCommand = Controller.getGlobalProperties().
                get(Controller.GlobalProperty.UNSUPPORTED_COMMAND);
        // Only the exact string "true" triggers the dialog. Any other value, such as "TRUE", is
        // left in place.
        if (unsupportedCommand != null && unsupportedCommand.equals("true")) {
            showUnsupportedDialog();
            // Reset unsupported command property
            Controller.getGlobalProperties().remove(Controller.GlobalProperty.UNSUPPORTED_COMMAND);
        }
    }
}
