package com.gallavio.client.engine;

import app.messages.MessageResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusSubscriber;

/**
 * This class takes the illicit item messages and manages them showing an error
 * notification to the user.
 */
public class IllicitItemMessageHandler implements BusSubscriber {

    private MessageResolver notificationManager;

    public IllicitItemMessageHandler(Controller controller) {
        notificationManager = controller.getCoreServices();
    }

    @Override
    public void onBusMessage(BusMessage message) {
        // Level 2 is the debug level, matching the Log.debug call below.
        if (Log.isLoggable(2)) {
            Log.debug("IllicitItemMessageHandler", "receiveMessage " + message);
        }

        if (message instanceof IllicitItemMessage) {
            IllicitItemMessage msg = (IllicitItemMessage) message;
            showIllicitItemNotification(msg.getItemName());
        }
    }

    /**
     * Shows an notification to the user informing that item has been detected
     * to be illicit.
     * @param itemName name of the item
     */
    private void showIllicitItemNotification(String itemName) {
        String message = null;

        // A null or empty name falls back to the generic text, which has no ${ITEM_NAME}
        // placeholder to fill.
        if(!(itemName == null || itemName.isEmpty())){
            message = notificationManager.lookup("illicit_item_notification_detailed_message");
            message = StringUtils.replaceAllOccurrences(message,"${ITEM_NAME}", itemName);
        } else {
            message = notificationManager.lookup("illicit_item_notification_generic_message");
        }

        String action = notificationManager.lookup("notification_action_illicit_item");

        ErrorNotification errorNotification = ErrorNotification.create(action, message,
                ErrorNotification.PersistenceType.PERMANENT);
        errorNotification.publish();
    }

    @Override
    public boolean isMainThreadRequired() {
        return false;
    }

}
