/*
 * Launches the system share chooser for an intent produced by a ShareIntentProvider and reports
 * each outcome with a long toast. share subscribes to the provider and shows a "sent" toast at
 * subscription. On the main thread it then either starts the chooser or maps the error to a
 * message. A RemoteContentMismatchException also triggers an upload of its local item ids through
 * ItemUploadHelper. The protected constructor takes every collaborator, and create adds a new
 * ItemUploadHelper bound to the controller.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;
import android.content.Intent;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.share.common.NoNetworkException;
import com.gallavio.client.share.common.RemoteContentMismatchException;
import com.gallavio.client.ui.ScreenNavigator;
import com.gallavio.functional.OptionalValue;
import com.gallavio.util.AppLogger;
import com.gallavio.util.ItemUploadHelper;

import app.db.SourceContext;
import app.messages.MessageResolver;
import app.share.ShareIntentOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class ChooserShareHandler {

    private final ShareIntentProvider intentProvider;

    private final Context context;

    private final ScreenNavigator notifier;

    private final MessageResolver stringProvider;

    private final ItemUploadHelper shareHelper;

    private final Controller controller;

    protected ChooserShareHandler(ShareIntentProvider intentProvider,
                                  Context context,
                                  ScreenNavigator notifier,
                                  MessageResolver stringProvider,
                                  Controller controller,
                                  ItemUploadHelper shareHelper) {
        this.intentProvider = intentProvider;
        this.context = context;
        this.notifier = notifier;
        this.stringProvider = stringProvider;
        this.controller = controller;
        this.shareHelper = shareHelper;
    }

    public static ChooserShareHandler create(ShareIntentProvider intentProvider,
                                             Context context,
                                             ScreenNavigator notifier,
                                             MessageResolver stringProvider,
                                             Controller controller) {
        return new ChooserShareHandler(intentProvider, context,
                notifier, stringProvider, controller, new ItemUploadHelper(controller)
        );
    }

    private void showContentSendFailed() {
        notifier.showLongToast(stringProvider.lookup("native_share_sent_to_message_content_failed"));
    }

    /**
     * The "sent" message is shown on subscribe, before the intent is ready. Results are observed
     * on the main thread, where startActivity is called.
     */
    public io.reactivex.disposables.Disposable share() {
        // The returned Disposable is the caller's handle for cancelling the pending intent work.
        return intentProvider.getIntent()
                .doOnSubscribe(this::showContentSent)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::startChooser, this::showShareError);
    }

    private void showShareError(Throwable err) {
        AppLogger.error("ShareWithChooser", () -> "Error sharing with chooser ", err);
        // Each known error type maps to its own toast; any other throwable gets the generic
        // content-send-failed message.
        if (err instanceof NoNetworkException) {
            notifier.showLongToast(stringProvider.lookup("no_connection_toast"));
        } else if (err instanceof RemoteContentMismatchException) {

            RemoteContentMismatchException e = (RemoteContentMismatchException) err;
            int pluginId = e.getRefreshablePluginId();
            // The plugin id from the exception selects the source context that the local-only
            // items are uploaded through.
            SourceContext sourceManager = controller.getContentStore().getSourceContext(pluginId);

            shareHelper.uploadItems(e.getLocalItemIds(), sourceManager);

            // The local-item count is passed along to choose the message variant.
            notifier.showLongToast(stringProvider.getMessageForVariant(
                        "native_share_local_only_items",
                        e.getLocalItemsCount())
            );
        } else if (err instanceof FullDownloadRequiredException) {
            FullDownloadRequiredException e = (FullDownloadRequiredException) err;
            // The source name and item count from the exception fill in the remote-only message.
            notifier.showLongToast(stringProvider.getMessageForCount("native_share_remote_only_items",
                            e.sourceName,
                    e.itemsCount));
        } else {
            showContentSendFailed();
        }
    }

    private void showContentSent(io.reactivex.disposables.Disposable disposable) {
        notifier.showLongToast(stringProvider.lookup("native_share_sent_to_message_content"));
    }

    private void startChooser(OptionalValue<ShareIntentOptions> intent) {
        // An empty intent means there was nothing to share, for example an empty item list, so a
        // failure toast is shown instead of the chooser.
        if (!intent.isPresent()) {
            showContentSendFailed();
            return;
        }
        intent.ifPresent(intentOptions -> {
            final Intent chooser = Intent.createChooser(
                    intentOptions.getMainIntent(),
                    stringProvider.lookup("share_via")
            );
            // NEW_TASK allows starting from a context that is not an Activity.
            // GRANT_READ_URI_PERMISSION lets the chosen app read the content URIs in the intent.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // Extra intents, such as the clipboard option from TextIntentProvider, are listed
            // ahead of the chooser's own targets.
            if (intentOptions.hasOptions()) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        intentOptions.getOptionsIntents().toArray(new Intent[0]));
            }

            context.startActivity(chooser);
            // Published once startActivity returns, that is when the chooser opens, not when the
            // user picks a target.
            SuccessNotification.publish();
        });
    }

}
