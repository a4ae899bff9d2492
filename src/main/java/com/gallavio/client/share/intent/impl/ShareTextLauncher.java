/*
 * Shares a string through the system chooser. It wraps the text in a TextIntentProvider whose
 * source emits it at once, then hands that to ChooserShareHandler with the controller's UI state
 * as navigator and its core services as message resolver.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.functional.OptionalValue;

import io.reactivex.Single;

public class ShareTextLauncher {

    private final Context context;

    private final Controller controller;

    public ShareTextLauncher(Context context, Controller controller) {

        this.context = context;
        this.controller = controller;
    }

    public void share(String text) {
        // The Disposable from share() is not kept, so the share cannot be cancelled from here.
        ChooserShareHandler.create(TextIntentProvider.create(() -> Single.just(OptionalValue.of(text)), context),
                context,
                controller.getUiState(),
                controller.getCoreServices(),
                controller
        ).share();
    }
}
