/*
 * Lazily created singleton that picks the cast implementation: the shared Chromecast controller
 * when the customization's Chromecast app id is not blank, otherwise a NoOpCast that does nothing.
 */
package com.gallavio.android.castdialog;

import android.content.Context;

import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtils;

public class CastProvider {
    private static CastProvider instance;

    private CastProvider() {
    }

    public static CastProvider getInstance() {
        if (instance == null) {
            instance = new CastProvider();
        }
        return instance;
    }

    public Cast createCast(Context context) {
        if (StringUtils.isNotBlank(Controller.getInstance().getCustomization().getChromecastAppId())) {
            final ChromecastController controller = ChromecastController.getInstance();
            // A null context skips attaching but still returns the shared controller.
            if (context != null) controller.attach(context);
            return controller;
        }
        // Each call without an app id returns a new NoOpCast instance.
        return new NoOpCast();
    }
 }
