/*
 * Collects infected-item messages from the bus and turns each burst into at most one permanent
 * error notification. onBusMessage pushes each InfectedItemMessage into a PublishSubject that init
 * creates; the subject is cut into fixed time windows, five seconds by default, equal consecutive
 * batches are dropped, and each batch goes to handleBufferedMessages. A batch of exactly one
 * message yields a notification naming the item and its media source type, a larger batch yields a
 * generic message, and an empty batch yields nothing. Media sources are found in the content store
 * by the identity of their sync config.
 */
package com.gallavio.client.engine;

import app.db.SourceRegistry;
import app.messages.MessageResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.Log;
import com.gallavio.util.Pair;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.InitializableBusSubscriber;

import io.reactivex.subjects.PublishSubject;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class takes the buffered messages and manages them showing an error
 * notification to the user.
 */
public class InfectedItemMessageHandler implements InitializableBusSubscriber {

    private MessageResolver notificationManager;
    private SourceRegistry sourceManager;
    /**
     * Null until init runs, so onBusMessage must not be called before init.
     */
    PublishSubject<InfectedItemMessage> infectedItemSubject;

    public InfectedItemMessageHandler(Controller controller) {
        notificationManager = controller.getCoreServices();
        sourceManager = controller.getContentStore();
    }

    /**
     * Shows an error notification to the user informing that infected items
     * were detected in his account.
     */
    private void showGenericInfectedNotification() {
        String message;
        String action;

        message = notificationManager.lookup("infected_items_notification_generic_message");
        action = notificationManager.lookup("notification_action_infected_item");

        showNotification(action, message);
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (Log.isLoggable(2)) {
            Log.debug("InfectedItemMessageHandler", "receiveMessage " + message);
        }

        if (message instanceof InfectedItemMessage) {
            InfectedItemMessage msg = (InfectedItemMessage) message;
            infectedItemSubject.onNext(msg);
        }
    }


    @Override
    public void init() {
        infectedItemSubject = PublishSubject.create();

        Pair<Integer, TimeUnit> window = createBufferWindow();
        // A time-based buffer emits a list every window, even an empty one; distinctUntilChanged
        // compares consecutive lists with equals, so a run of empty windows passes only one empty
        // list, and a batch equal to the one before is dropped. Errors go to
        // DisposableUtils.LOG_ERROR.
        infectedItemSubject
                .buffer(window.getLeft(), window.getRight())
                .distinctUntilChanged()
                .subscribe(messages -> handleBufferedMessages(messages), DisposableUtils.LOG_ERROR);
    }

    /**
     * This method can be overridden to create and use a different buffer time window.
     * @return a new buffered time window
     */
    protected Pair<Integer, TimeUnit> createBufferWindow() {
        // Messages arriving within the same five-second window are reported together.
        return new Pair<Integer, TimeUnit>(5, TimeUnit.SECONDS);
    }

    private void handleBufferedMessages(List<InfectedItemMessage> messages) {
        // E.g. one message in a window gives the detailed notification, three give one generic
        // notification, zero give none.
        if (messages.size() == 1) {
            InfectedItemMessage message = messages.get(0);
            handleInfectedItem(message);
        } else if (messages.size() > 1) {
            showGenericInfectedNotification();
        }
    }

    private void handleInfectedItem(InfectedItemMessage message) {
        showInfectedItemNotification(message.getItemName(), message.getSyncItem());
    }

    /**
     * Shows an error notification to the user informing that a sync item
     * was detected to be infected.
     * @param itemName the infected item name
     * @param syncSource the sync source of the infected item
     */
    private void showInfectedItemNotification(String itemName, SyncSource syncSource) {
        String action = notificationManager.lookup("notification_action_infected_item");

        // Null when the sync source is null or matches no registered source, which forces the
        // generic message.
        BaseSyncSource mediaSource = findMediaSource(syncSource);
        String message = null;

        if (mediaSource != null && !(itemName == null || itemName.isEmpty())) {
            String itemType = mediaSource.getName();
            // The detailed text is looked up with the media source name as an extra argument, then
            // every ${ITEM_NAME} placeholder is replaced by the item name.
            message = notificationManager.getFallbackMessage("infected_item_notification_detailed_message", itemType);
            message = StringUtils.replaceAllOccurrences(message,"${ITEM_NAME}", itemName);
        } else {
            message = notificationManager.lookup("infected_item_notification_generic_message");
        }

        showNotification(action, message);
    }

    /**
     * Every notification path in this handler ends here, so overriding this method changes how all
     * of them are shown.
     */
    protected void showNotification(String action, String message) {
        ErrorNotification errorNotification = ErrorNotification.create(action, message,
                ErrorNotification.PersistenceType.PERMANENT);
        errorNotification.publish();
    }


    private BaseSyncSource findMediaSource(SyncSource syncSource) {
        if (syncSource == null) {
            return null;
        }

        Enumeration mediaSources = sourceManager.getAllSources();
        while (mediaSources.hasMoreElements()) {
            BaseSyncSource mediaSource = (BaseSyncSource) mediaSources.nextElement();
            // Reference comparison: a source matches only if its sync config is the very same
            // object passed in the message.
            if (mediaSource != null && mediaSource.getSyncConfig() == syncSource) {
                return mediaSource;
            }
        }
        return null;
    }

    @Override
    public boolean isMainThreadRequired() {
        // False lets the bus deliver off the main thread; batches themselves are handled on the
        // scheduler that the timed buffer uses, RxJava's computation scheduler by default.
        return false;
    }

}
