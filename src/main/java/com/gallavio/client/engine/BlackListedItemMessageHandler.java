/*
 * Listens on the message bus for blacklisted-item messages and turns each one that belongs to its
 * account source into a permanent error notification. onBusMessage filters by message type,
 * matchesAccount compares the source's sync config with the message's sync item, and
 * sendNotification builds the text by putting the item's name into a localized message.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;

import app.messages.MessageResolver;

public class BlackListedItemMessageHandler implements BusSubscriber {

    private BaseSyncSource accountSource;
    private MessageResolver localizer;

    public BlackListedItemMessageHandler(BaseSyncSource source, Controller controller) {
        accountSource = source;
        // The controller's core services act as the message resolver for both strings passed to
        // the notification.
        localizer = controller.getCoreServices();
    }

    @Override
    public boolean isMainThreadRequired() {
        // Returning false means the bus does not need to deliver these messages on the main
        // thread.
        return false;
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("BlackListedItemMessageHandler", "receiveMessage " + message);
        }

        if (message instanceof BlackListedItemMessage) {
            BlackListedItemMessage blackListedItemMessage = (BlackListedItemMessage) message;

            if (matchesAccount(blackListedItemMessage)) {
                sendNotification(blackListedItemMessage.getItem());
            }
        }
    }

    private void sendNotification(StorageRecord item) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("BlackListedItemMessageHandler", "sendNotificationMessage");
        }

        String name = item.getString(item.getColumnIndex("name"));
        // Passes the source name and a count of 1; the resolved text is then searched for the
        // ${NAME} placeholder, which gets the item's name.
        String errorTitle = localizer.getMessageForCount("upload_item_blacklisted_long", accountSource.getName(), 1);
        String errorMessage = StringUtils.replaceAllOccurrences(errorTitle, "${NAME}", name);
        ErrorNotification.create(localizer.lookup("notification_action_network"), errorMessage, ErrorNotification.PersistenceType.PERMANENT).publish();
    }

    private boolean matchesAccount(BlackListedItemMessage blackListedItemMessage) {

        // A missing config or sync item counts as no match, so no notification is sent and equals
        // is never called on null.
        if (accountSource.getSyncConfig() == null || blackListedItemMessage.getSyncItem() == null) return false;
        return accountSource.getSyncConfig().equals(blackListedItemMessage.getSyncItem());
    }

}
