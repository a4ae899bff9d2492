package com.gallavio.client.controller;

public class MessageHelper {

    public static void showFormattedMessage(String messageId, int param) {
        Controller controller = Controller.getInstance();

        showMessage(controller.getCoreServices().getMessageForVariant(messageId, param));
    }

    public static void showKeyedMessage(String messageId) {
        Controller controller = Controller.getInstance();

        showMessage(controller.getCoreServices().lookup(messageId));
    }

    /**
     * Passes the message text to showLongToast, so the id-based helpers above end up here with the
     * resolved text.
     */
    public static void showMessage(String message) {
        Controller controller = Controller.getInstance();
        controller.getUiState().showLongToast(message);
    }
}
