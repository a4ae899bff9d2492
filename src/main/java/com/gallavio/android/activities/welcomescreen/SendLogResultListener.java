/*
 * Reports the end of a log upload started from the welcome screen's logo dialog: nothing happens
 * on start, and completion shows the keyed success message.
 */
package com.gallavio.android.activities.welcomescreen;

import android.view.View;

import com.gallavio.client.controller.LogSender;
import com.gallavio.client.controller.MessageHelper;

class SendLogResultListener implements LogSender.SendLogCallback {
    SendLogResultListener(View.OnClickListener listener) {
    }

    @Override
    public void onStart() {
        // nothing expected here
    }

    @Override
    public void onComplete(int result) {
        MessageHelper.showKeyedMessage("send_log_easter_egg_success");
    }


}
